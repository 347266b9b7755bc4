/*
 * Animates a view sideways by stepping its left margin from fromX to toX and requesting a layout
 * on each frame. The view's layout params must be FrameLayout.LayoutParams, or the cast fails.
 */
package com.zenlevio.imuscle.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class MoveXAnimation extends Animation
{
	View view;
    int fromX;
    int toX;
    
    public MoveXAnimation( View view, int fromX, int toX )
    {
        this.view = view;
        this.fromX = fromX;
        this.toX = toX;
    }
    
    @Override
    protected void applyTransformation( float interpolatedTime, Transformation t ) 
    {
        // The distance is unsigned and the branch picks the direction. With fromX 100 and toX 40,
        // diff is 60, and at time 0.5 the margin is 100 - 30 = 70.
        int diff = Math.abs( toX - fromX );
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)view.getLayoutParams( );
        
        if ( fromX < toX )
        {
        	p.leftMargin = fromX + (int)( diff * interpolatedTime );
        }
        else
        {
        	p.leftMargin = fromX - (int)( diff * interpolatedTime );
        }
        
        view.requestLayout( );
    }
    
    @Override
    public void initialize( int width, int height, int parentWidth, int parentHeight ) 
    {
        super.initialize( width, height, parentWidth, parentHeight );
    }

    @Override
    public boolean willChangeBounds( ) 
    {
        // Returning true reports to the framework that this animation changes the view's bounds.
        return true;
    }
}

/*
 * Animates a view vertically by stepping its top margin from fromY to toY and requesting a layout
 * on each frame. The view's layout params must be FrameLayout.LayoutParams, or the cast fails.
 */
package com.zenlevio.imuscle.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class MoveYAnimation extends Animation
{
	View view;
    int fromY;
    int toY;
    
    public MoveYAnimation( View view, int fromY, int toY )
    {
        this.view = view;
        this.fromY = fromY;
        this.toY = toY;
    }
    
    @Override
    protected void applyTransformation( float interpolatedTime, Transformation t ) 
    {
        // The distance is unsigned and the branch picks the direction. With fromY 20 and toY 80,
        // diff is 60, and at time 0.25 the margin is 20 + 15 = 35.
        int diff = Math.abs( toY - fromY );
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)view.getLayoutParams( );
        
        if ( fromY < toY )
        {
        	p.topMargin = fromY + (int)( diff * interpolatedTime );
        }
        else
        {
        	p.topMargin = fromY - (int)( diff * interpolatedTime );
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

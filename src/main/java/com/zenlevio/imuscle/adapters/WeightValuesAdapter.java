/*
 * Backs a list of weight values. Each row shows one entry of the item list, formatted by Utils,
 * and shows a check image when that value also appears in the list of marked values. getView
 * inflates a row only when none is recycled, and it looks up the row's views on every call.
 */
package com.zenlevio.imuscle.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class WeightValuesAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Context mContext;
	
	/**
	 * Values to mark as current. They are compared with items by float value, so an Integer 10 and
	 * a Double 10.0 count as equal.
	 */
	private ArrayList<Number> mValues;
	private ArrayList<Number> mItems;
	
	public WeightValuesAdapter( Context context )
	{
		mContext = context;
		inflater = LayoutInflater.from( mContext );
	}
	
	public WeightValuesAdapter( Context context, ArrayList<Number> values, ArrayList<Number> items )
	{
		this( context );
		mValues = values;
		mItems = items;
	}

	@Override
	public int getCount() 
	{
		return mItems.size();
	}

	@Override
	public Object getItem( int index )
	{
		return mItems.get( index );
	}
	
	@Override
	public long getItemId( int index )
	{
		return 0;
	}

	@Override
	public View getView( int pos, View view, ViewGroup root )
	{
		if ( view == null )
		{	
			view = inflater.inflate( R.layout.weight_values_item, root, false );
		} 		
		
		boolean isCurrent = false;
		
		( (TextView)view.findViewById( R.id.title ) ).setText( Utils.formattedValue( mItems.get( pos ).floatValue( ) ) );
		
		( (TextView)view.findViewById( R.id.hint ) ).setVisibility( View.INVISIBLE );
		
		ImageView checkImage = ( (ImageView)view.findViewById( R.id.check ) );
		
		// Scans the marked values in order and stops at the first match; an empty list leaves
		// every row unchecked.
		for ( Number i : mValues )
		{
			if ( ( i.floatValue( ) == mItems.get( pos ).floatValue( ) ) )
			{
				isCurrent = true;
				break;
			}
		}
		
		if ( isCurrent )
		{
			checkImage.setImageDrawable( mContext.getResources( ).getDrawable( R.drawable.settings_check ) );
		}
		else
		{
			// Clearing the image is needed because a recycled row may still show the check from
			// the value it displayed before.
			checkImage.setImageDrawable( null );
		}
				
		return view;
	}
}

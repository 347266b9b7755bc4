/*
 * Horizontal layout of two ListViews of equal width, each with zero width and weight 1, and with a
 * transparent selector so a pressed row draws no highlight of its own. Both selection setters use
 * the adapter fields directly, so the adapters must be assigned before either setter is called.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenlevio.imuscle.adapters.DoubleListAdapter;

/** Two lists side by side, whole part and fraction; the subclass fills the adapters. */
public class DoubleListView extends LinearLayout {
    protected ListView mItemsView;
    protected ListView mSubItemsView;
    protected DoubleListAdapter mItemsAdapter;
    protected DoubleListAdapter mSubItemsAdapter;

    public DoubleListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);

        this.mItemsView = new ListView(context);
        this.mItemsView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        addView(this.mItemsView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        this.mSubItemsView = new ListView(context);
        this.mSubItemsView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        addView(this.mSubItemsView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Sets the mark in the adapter and scrolls the list to that row together, so the highlighted
     * row is also the one brought into view.
     */
    public void setSelectedItemIndex(int index) {
        this.mItemsAdapter.setSelectedIndex(index);
        this.mItemsView.setSelection(index);
    }

    public void setSelectedSubItemIndex(int index) {
        this.mSubItemsAdapter.setSelectedIndex(index);
        this.mSubItemsView.setSelection(index);
    }
}

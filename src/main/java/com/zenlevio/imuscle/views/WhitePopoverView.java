/*
 * A PopoverView built with the popover_graph background and arrow drawables for all four arrow
 * directions, set right after the base constructor runs.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.view.View;

import com.the3d4medical.imuscle2.smartphones.R;

public class WhitePopoverView extends PopoverView {
	public WhitePopoverView(Context context, View contentView) {
		super(context, contentView);

		setPopoverBackgroundDrawable(R.drawable.popover_graph_bg);
		setPopoverArrowUpDrawable(R.drawable.popover_graph_arrow_up);
		setPopoverArrowDownDrawable(R.drawable.popover_graph_arrow_down);
		setPopoverArrowLeftDrawable(R.drawable.popover_graph_arrow_left);
		setPopoverArrowRightDrawable(R.drawable.popover_graph_arrow_right);
	}
}

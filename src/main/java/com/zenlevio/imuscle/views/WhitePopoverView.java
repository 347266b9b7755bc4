package com.zenlevio.imuscle.views;

import android.content.Context;
import android.view.View;

import com.the3d4medical.imuscle2.smartphones.R;

public class WhitePopoverView extends PopoverView {
	public WhitePopoverView(Context p_context, View p_anchor) {
		super(p_context, p_anchor);

		setPopoverBackgroundDrawable(R.drawable.popover_graph_bg);
		setPopoverArrowUpDrawable(R.drawable.popover_graph_arrow_up);
		setPopoverArrowDownDrawable(R.drawable.popover_graph_arrow_down);
		setPopoverArrowLeftDrawable(R.drawable.popover_graph_arrow_left);
		setPopoverArrowRightDrawable(R.drawable.popover_graph_arrow_right);
	}
}

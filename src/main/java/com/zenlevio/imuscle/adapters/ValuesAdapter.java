/*
 * Renders a list of strings as value rows; each title's colour and a check mark show whether the
 * row is selected. Selection is a single index kept here, with -1 for none. Subclasses can widen
 * it by overriding isSelected, or change what getItem returns while the shown text still comes
 * from mItems.
 */
package com.zenlevio.imuscle.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;

import java.util.List;

/** A list of text rows with the selected row highlighted and checked; the base of the app's other value lists. */
public class ValuesAdapter extends BaseAdapter {
    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * Held by reference: subclasses fill it after construction, and getView reads it directly.
     */
    protected List<String> mItems;
    protected int mSelectedIndex = -1;

    public ValuesAdapter(Context context, List<String> items) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mItems = items;
    }

    public void setSelectedIndex(int index) {
        this.mSelectedIndex = index;
        // Redraws so the old and new selected rows both update their colour and check.
        notifyDataSetChanged();
    }

    protected boolean isSelected(int position) {
        return position == this.mSelectedIndex;
    }

    @Override
    public int getCount() {
        return this.mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.row_value, parent, false);
        }

        boolean selected = isSelected(position);
        // Both the colour and the check are set on every bind, because a recycled row may still
        // show the previous row's state.
        TextView titleView = (TextView)convertView.findViewById(R.id.row_title);
        titleView.setText(this.mItems.get(position));
        titleView.setTextColor(this.mContext.getResources().getColor(selected ? R.color.text_selected : R.color.text));
        convertView.findViewById(R.id.row_check).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}

/*
 * Flattens a series of ValuesAdapter sections into one list. Each section contributes a header row
 * and then its own rows, so a section with n rows takes n + 1 flat positions. Every position
 * lookup walks the sections in order, subtracting each section's span until the position falls
 * inside one. Row views and selection are delegated to the section's adapter, while headers are
 * inflated here.
 */
package com.zenlevio.imuscle.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

/**
 * A list of sections, each a header row followed by the rows of its own adapter. Positions are flat:
 * the header of a section takes one position before its rows. Headers can't be clicked.
 */
public abstract class SectionedAdapter<T extends ValuesAdapter> extends BaseAdapter {
    /**
     * Two view types let the list recycle header views only into headers and row views only into
     * rows.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    protected LayoutInflater mInflater;
    protected ArrayList<String> mHeaders;
    protected ArrayList<T> mSections;

    public SectionedAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.mHeaders = new ArrayList<String>();
        this.mSections = new ArrayList<T>();
    }

    public void addSection(String header, T adapter) {
        this.mHeaders.add(header);
        this.mSections.add(adapter);
        notifyDataSetChanged();
    }

    /** Selects the row at a flat position; -1 (or a header) selects nothing. */
    public void setSelectedIndex(int index) {
        // start is the flat position of the current section's header, and every section is
        // updated, so selecting in one clears the others. Example: with sections of 3 and 2 rows
        // and index 5, the first section gets row 4, which is out of range, so -1. start becomes
        // 4, and the second section gets row 0, its first row.
        int start = 0;
        for (T section : this.mSections) {
            int row = index - start - 1;
            section.setSelectedIndex(row >= 0 && row < section.getCount() ? row : -1);
            start += section.getCount() + 1;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (T section : this.mSections) {
            count += section.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < this.mSections.size(); i++) {
            T section = this.mSections.get(i);
            if (position == 0) {
                return this.mHeaders.get(i);
            }
            // After the header check, positions 1..count map to the section's rows 0..count-1.
            if (position <= section.getCount()) {
                return section.getItem(position - 1);
            }
            position -= section.getCount() + 1;
        }
        // Positions past the last section return null here; for the same positions getItemViewType
        // returns IGNORE_ITEM_VIEW_TYPE and getView returns null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        for (T section : this.mSections) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            if (position <= section.getCount()) {
                return TYPE_ROW;
            }
            position -= section.getCount() + 1;
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers and out-of-range positions are disabled, so only section rows can be clicked.
        return getItemViewType(position) == TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < this.mSections.size(); i++) {
            T section = this.mSections.get(i);
            if (position == 0) {
                if (convertView == null) {
                    convertView = this.mInflater.inflate(R.layout.row_section, parent, false);
                }
                ((TextView)convertView.findViewById(R.id.row_section_title)).setText(this.mHeaders.get(i));
                return convertView;
            }
            if (position <= section.getCount()) {
                // The recycled view passed on is always a row view, because getItemViewType keeps
                // the two types apart.
                return section.getView(position - 1, convertView, parent);
            }
            position -= section.getCount() + 1;
        }
        return null;
    }
}

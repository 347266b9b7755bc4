package com.zenlevio.imuscle.adapters;

import android.content.Context;

/** The importable workout files, one section per folder. */
public class ImportFileGroupAdapter extends SectionedAdapter<ImportFileAdapter> {
    public ImportFileGroupAdapter(Context context) {
        super(context);
    }
}

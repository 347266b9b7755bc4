package com.zenlevio.imuscle.adapters;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/** The workout files of one folder section in ImportFileGroupAdapter; rows show the file names. */
public class ImportFileAdapter extends ValuesAdapter {
    private ArrayList<File> mFiles;

    public ImportFileAdapter(Context context, ArrayList<File> files) {
        super(context, new ArrayList<String>());
        this.mFiles = files;

        for (File file : files) {
            this.mItems.add(file.getName());
        }
    }

    @Override
    public Object getItem(int position) {
        return this.mFiles.get(position);
    }
}

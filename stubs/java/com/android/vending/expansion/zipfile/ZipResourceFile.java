// Stand-in for the APK expansion zip library (Android SDK extras, com.android.vending.expansion.zipfile):
// reads entries of the data pack zip through java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private ZipFile mZipFile;

    public ZipResourceFile(String zipFileName) throws IOException {
        this.mZipFile = new ZipFile(zipFileName);
    }

    // Returns null for a missing entry
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = this.mZipFile.getEntry(assetPath);
        if (entry == null) {
            return null;
        }
        return this.mZipFile.getInputStream(entry);
    }
}

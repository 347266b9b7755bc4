// Stand-in for the Google Play APK Expansion Downloader library (com.google.android.vending.expansion.downloader),
// Helpers: the expansion file's name and the check that it lies in the obb folder with the expected size.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/obb/" + c.getPackageName(), fileName);

        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }

            if (deleteFileOnMismatch) {
                file.delete();
            }
        }

        return false;
    }
}

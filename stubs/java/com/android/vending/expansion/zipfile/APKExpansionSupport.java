// Stand-in for the APK expansion zip library (Android SDK extras, com.android.vending.expansion.zipfile):
// finds the data pack main.<version>.<package>.obb in the app's obb folder.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    // Returns null when there is no main expansion file; the patch file is not used by the app
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        String packageName = context.getPackageName();
        File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        // patchVersion is ignored here; the library also opens the patch obb when it is above 0.
        File mainFile = new File(obbFolder, "main." + mainVersion + "." + packageName + ".obb");
        if (!mainFile.isFile()) {
            return null;
        }
        return new ZipResourceFile(mainFile.getAbsolutePath());
    }
}

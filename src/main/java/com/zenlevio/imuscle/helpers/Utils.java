/*
 * Holds app-wide constants and stateless static helpers. The helpers convert units, hash strings,
 * load exercise frame sequences, measure text and list heights, query memory, resize and composite
 * bitmaps, format numbers, resolve storage folders, request storage permissions and estimate body
 * fat. getContentPath supplies the base folder that loadAnimation and loadThumbnail search for
 * "<number>-Sequence" frame directories. getPicturesPath supplies the folder that loadThumbnail
 * searches for user thumbnails. Both point into external storage, so on Android 6.0 and later they
 * depend on the grant that requestForPermission asks for.
 */
package com.zenlevio.imuscle.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenlevio.imuscle.data.Exercise;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;

public class Utils {

    public static final boolean ENABLE_3D_MODEL = true;
    public static final boolean DEBUG_PURCHASING_HOME_PACK = true;

    public static final boolean ENABLE_ANIMATIONS = false;

    public static final int REVISION = 610;
    public static final int PACK_VERSION = 19;

    public static final String PACKAGE_NAME = "com.the3d4medical.imuscle2.smartphones";
    public static final Integer PACK_SIZE = 110272703;
    public static final boolean AMAZON_STORE = false;

    public static final String SKU_HOME_PACK = "com.the3d4medical.imuscle2.home";

    //BodyWeightCoefficients
    public static final float BODYWEIGHT_INDEX = 0.3f;

    //StrengthCoefficients
    public static final float STRENGTH_COEFFICIENT = 1;
    public static final float STRENGTH_MIN_TIME = 60;
    public static final float STRENGTH_SET_TIME_WEIGHT = 5;
    public static final float STRENGTH_SET_TIME_NO_WEIGHT = 2;
    public static final int STRENGTH_MIN_VALUE = 1;
    public static final int STRENGTH_MAX_VALUE = 10000;

    //EnduranceCoefficients
    public static final float ENDURANCE_COEFFICIENT = 10;
    public static final int ENDURANCE_MIN_VALUE = 1;
    public static final int ENDURANCE_MAX_VALUE = 10000;

    //Calories
    public static final int CALORIES_MIN_VALUE = 1;
    public static final int CALORIES_MAX_VALUE = 10000;

    //Permissions
    public static final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public static int EXTERNAL_PERMS_PICKER = 9005;

    //Files
    public static final String EXTENSION_MODELS_PATH = "3d4m/";
    public static final String EXTENSION_TEXTURES_PATH = "tex/";
    public static final String EXTENSION_ANIMATIONS_PATH = "animations/";
    public static final String EXTENSION_VIDEOS_PATH = "videos/";
    public static final String EXTENSION_THUMBNAILS_PATH = "thumbnails/";

    /**
     * Each ASSETS_ path is the matching EXTENSION_ path with a leading slash, so
     * ASSETS_MODELS_PATH is "/3d4m/".
     */
    public static final String ASSETS_MODELS_PATH = "/" + EXTENSION_MODELS_PATH;
    public static final String ASSETS_TEXTURES_PATH = "/" + EXTENSION_TEXTURES_PATH;
    public static final String ASSETS_ANIMATIONS_PATH = "/" + EXTENSION_ANIMATIONS_PATH;
    public static final String ASSETS_VIDEOS_PATH = "/" + EXTENSION_VIDEOS_PATH;

    /**
     * Only the exact codes "K" to "P" and "P" to "K" convert. Any other pair, including
     * same-to-same, returns val unchanged, for example 10 from "K" to "P" gives about 22.05. A
     * null from or to throws NullPointerException.
     */
    public static float convertKgLb(float val, String from, String to) {
        if (from.equals("K") && to.equals("P")) {
            return val * (float) 2.20462250;
        }
        if (from.equals("P") && to.equals("K")) {
            return val * (float) 0.45359236;
        }
        return val;
    }

    /**
     * Follows the same pattern with the codes "C" and "F": 100 from "C" to "F" gives about 39.37,
     * and 10 from "F" to "C" gives 25.4.
     */
    public static float convertCmInch(float val, String from, String to) {
        if (from.equals("C") && to.equals("F")) {
            return val * (float) 0.39370078;
        }
        if (from.equals("F") && to.equals("C")) {
            return val * (float) 2.54;
        }
        return val;
    }

    /**
     * Snaps the fractional part to a quarter by its first decimal digit: digit 0 gives .00, 1–2
     * give .25, 3–6 give .50, 7–9 give .75. For example 5.28 gives digit 2 and returns 5.25, and
     * 5.65 gives digit 6 and returns 5.5. For a negative input the cast truncates toward zero, so
     * the fraction is negative and always falls in the first branch: -1.3 becomes -1.0.
     */
    public static float roundInches(float currentValue) {//yes, I know it's ugly
        double val = ((int) currentValue);
        double decimal = currentValue - val;
        int partValue;
        int retVal;
        if ((partValue = (int) (decimal * 10)) < 1) {
            retVal = 0;
        } else if (partValue >= 1 && partValue < 3) {
            retVal = 25;
        } else if (partValue >= 3 && partValue < 7) {
            retVal = 50;
        } else if (partValue >= 7) {
            retVal = 75;
        } else {
            retVal = 0;
        }
        double v1 = 0.0f + (retVal / 100.0f);
        return (float) (val + v1);
    }

    public static String md5(String message) {
        String md5 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently across devices.
            md.update(message.getBytes());

            byte[] mdbytes = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Masking with 0xFF stops negative bytes from sign-extending, and %02x pads each
                // byte to two digits, giving 32 lowercase hex characters.
                sb.append(String.format("%02x", 0xFF & mdbytes[i]));
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    public static AnimationDrawable loadAnimation(Context context, Exercise exercise) {
        String path = getContentPath(context) + "/animations/" + exercise.number + "-Sequence";
        File dir = new File(path);

        String[] images = dir.list();

        // Returns null when the sequence folder is missing, unreadable or empty, so callers must
        // handle that.
        if (images == null || images.length <= 0) {
            return null;
        }
        // Frames play in the lexicographic order of their file names.
        Arrays.sort(images);

        AnimationDrawable frameAnimation = new AnimationDrawable();
        frameAnimation.setOneShot(false);
        // The frame count cancels out, leaving 4/25 of a second per frame: 50 files give 200/25 =
        // 8, then 8 × 1000 / 50 = 160 ms. A cycle therefore lasts 160 ms times the number of
        // frames.
        int duration = (int) (images.length * 4 / 25f * 1000f / images.length);
        for (int i = 0; i < images.length; i++) {
            Drawable drawable = Drawable.createFromPath(dir.getAbsolutePath() + "/" + images[i]);
            frameAnimation.addFrame(drawable, duration);
        }
        return frameAnimation;
    }

    public static Drawable loadThumbnail(Context context, Exercise exercise) {
        // The bundled default image is returned whenever no file is found.
        Drawable drawable = context.getResources().getDrawable(R.drawable.default_exercise);
        if (exercise.isUser) {
            File file = new File(getPicturesPath(), exercise.imageName + "_thumb.png");
            if (file.exists() && file.isFile()) {
                drawable = Drawable.createFromPath(file.getAbsolutePath());
            }
        } else {
            String path = getContentPath(context) + "/animations/" + exercise.number + "-Sequence";

            File dir = new File(path);

            String[] images = dir.list();

            if (images != null && images.length > 0) {
                Arrays.sort(images);
                for (int i = 0; i < images.length; i++) {
                    // The loop stops at index length/2, so it picks the middle frame after
                    // sorting: 7 frames give index 3, and 8 frames give index 4.
                    if (i == images.length / 2) {
                        drawable = Drawable.createFromPath(dir.getAbsolutePath() + "/" + images[i]);
                        break;
                    }
                }
            }
        }
        return drawable;
    }

    public static int getListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // Measures the ListView itself with unspecified bounds, then takes that one measured
        // height as the height of every item and adds one divider per item.
        listView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int totalHeight = listView.getMeasuredHeight() * listAdapter.getCount();
        totalHeight += listAdapter.getCount() * listView.getDividerHeight();

        return totalHeight;
    }

    public static int getTextHeight(String text, int width, float fontSize, Typeface typeface) {
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        tp.setTextSize(fontSize);
        tp.setTypeface(typeface);

        int start = 0;
        int lines = 0;
        int len = text.length();

        while (start < len) {
            // breakText counts how many characters fit in width, so each pass consumes one wrapped
            // line.
            int count = tp.breakText(text, start, len, true, width, null);
            // Advancing by at least one character keeps the loop finite when a single character is
            // wider than width.
            start += Math.max(count, 1);
            ++lines;
        }

        Rect textBounds = new Rect();
        // The "Py" bounds span both an ascender and a descender, giving one line's height. Empty
        // text counts zero lines and returns 0.
        tp.getTextBounds("Py", 0, 2, textBounds);
        return (int) Math.floor(textBounds.height() * lines);
    }

    public static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Dividing by 1048576 (1024²) converts bytes to whole mebibytes, dropping any remainder.
        long availableMegs = mi.availMem / 1048576L;
        return availableMegs;
    }

    public static long getProcessMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Returns the heap ceiling the runtime may grow to, in mebibytes, not the amount in use.
        return runtime.maxMemory() / 1048576L;
    }

    public static long getUsedMemorySize() {
        long freeSize = 0L;
        long totalSize = 0L;
        // Unlike the two methods above, the result is in bytes. It stays -1 if reading the runtime
        // throws.
        long usedSize = -1L;
        try {
            Runtime info = Runtime.getRuntime();

            freeSize = info.freeMemory();
            totalSize = info.totalMemory();
            usedSize = totalSize - freeSize;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usedSize;

    }

    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();

        // Both axes start with one factor so the aspect ratio is kept. When the bitmap is taller
        // than it is wide, the factor switches to newHeight/bmHeight, for example 400×800 with
        // newHeight 200 scales by 0.25 to 100×200.
        float scaleWidth = newWidth / (float) bmWidth;
        float scaleHeight = newWidth / (float) bmWidth;
        if (bmHeight > bmWidth) {
            scaleWidth = newHeight / (float) bmHeight;
            scaleHeight = newHeight / (float) bmHeight;
        }
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // resize the bitmap based on scale
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bmWidth,
                bmHeight, matrix, false);

        return resizedBitmap;
    }

    public static Bitmap drawTextOnBitmap(Bitmap bitmap, String text, int x, int y, Paint paint) {
        // if the given bitmap is immutable we need to create a mutable bitmap
        Bitmap bitmapWithText = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // paint our bitmap into the new mutable bitmap
        Canvas canvas = new Canvas(bitmapWithText);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Rect bounds = new Rect();
        paint.getTextBounds(text,0,text.length(),bounds);

        // y is the text baseline, not the top of the text.
        canvas.drawText(text, x, y, paint);
        return bitmapWithText;
    }

    public static String formattedValue(float val){
        // Formats with the default locale, so a comma decimal separator is normalised to "."
        // before splitting.
        String rawVal = String.format("%.2f", val).replace(",", ".");

        String[] splited = rawVal.split("\\.");
        String number = splited[0];
        String temp = "";
        if(splited.length > 1) {
            // Strips one or two trailing zeros from the two-digit fraction: "3.50" becomes "3" and
            // "5", "2.00" becomes "2" alone, and "1.05" stays as it is.
            temp = splited[1].replaceAll("00$|0$", "");
        }
        if(temp.length() == 0)
            return number;
        // Rejoins the parts with the locale's decimal separator, so 3.5 shows as "3,5" in locales
        // that use a comma.
        temp = String.format("%s%s%s", number, (new DecimalFormatSymbols().getDecimalSeparator()), temp);

        return temp;
    }

    public static Point locationOnParent(View child, View parentView){
        int[] location = new int[2];
        int[] parentLocation = new int[2];
        child.getLocationOnScreen(location);
        parentView.getLocationOnScreen(parentLocation);
        // Both positions are screen coordinates, so their difference is the child's offset from
        // the parent's top-left. It is negative when the child lies above or left of the parent.
        int x = location[0] - parentLocation[0];
        int y = location[1]- parentLocation[1];
        return new Point(x, y);
    }

    public static String clearMuscleName(String muscleName){
        // Every occurrence of each side marker is removed before trimming, so "Biceps (Left)"
        // becomes "Biceps".
        muscleName = muscleName.replace("(Right)", "");
        muscleName = muscleName.replace("(Left)", "");
        return muscleName.trim();
    }

    public static int convertDpToPixels(Context context, int dps) {
        Resources r = context.getResources();
        // applyDimension multiplies by the display density and the int cast truncates: 3 dp at
        // density 2.625 is 7.875, which becomes 7 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());

        return px;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public static String getContentPath(Context context) {
        // The base folder used by loadAnimation and loadThumbnail, which append
        // "/animations/<number>-Sequence".
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/obb/" + context.getPackageName();
    }

    public static File getPicturesPath() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/iMuscle");
        // The result of mkdirs is not checked, so the returned folder may still not exist.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        return folder;
    }

    public static Bitmap bitmapFromView(View view) {
        // createBitmap throws IllegalArgumentException if the view has not been laid out and has
        // zero width or height.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        // Lays the view out at the origin with its current size so it draws at the bitmap's
        // top-left.
        view.layout(0, 0, view.getWidth(), view.getHeight());
        view.draw(canvas);
        return returnedBitmap;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.tablet);
    }

    public static String cleanFileName(String fileName) {
        // \W matches anything other than letters, digits and underscore, so "My Photo-1.png"
        // becomes "MyPhoto1png".
        return fileName.replaceAll("\\W+", "");
    }

    public static boolean requestForPermission(Activity activity) {
        // Below API 23 permissions are granted at install, so true is returned without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the write permission is checked, but both permissions in EXTERNAL_PERMS are
            // requested.
            boolean hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                ActivityCompat.requestPermissions(activity, EXTERNAL_PERMS,
                        Utils.EXTERNAL_PERMS_PICKER);
            }
            // Returns false while the request is pending. The answer arrives in the activity's
            // onRequestPermissionsResult with request code EXTERNAL_PERMS_PICKER.
            return hasPermission;
        }
        return true;
    }

    public static double calculateBodyFatFemale(float weight, float waist, float hip, float thigh, float calf){
        float lean = (0.732f * weight) - (0.157f * waist) - (0.249f * hip) + (thigh / 3.14f) + (0.434f * calf) + 8.987f;
        // The estimate is the share of weight that is not lean mass, as a percentage. A zero
        // weight gives an infinite or NaN result rather than an exception, because this is float
        // division.
        return (((weight - lean) * 100f) / weight);
    }

    public static float calculateBodyFatMale(float weight, float waist) {
        // Uses the same percentage step as the female formula, with lean mass estimated from
        // weight and waist alone.
        float leanWeight = (1.082f * weight) - (4.15f * waist) + 94.42f;
        return (((weight - leanWeight) * 100f) / weight);
    }

    public static int getVersionCode(Context context) {

        // Returns the PACK_VERSION constant, and context is not read.
        return PACK_VERSION;
    }
}

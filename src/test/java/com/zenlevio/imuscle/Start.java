/*
 * The single test applies optional resource qualifiers and launches with the data pack. It then
 * idles a further second, walks the decor view printing what is visible, and draws the whole
 * window into a bitmap that it saves as a PNG.
 */
package com.zenlevio.imuscle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlevio.imuscle.activites.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches MainActivity as a device would (AppLauncher), prints what the screen shows and writes
 * a PNG of it to target/start.png. Run: mvn -B test -Dtest=Start [-Dstart.qualifiers=sw800dp-w1280dp-h800dp-land]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Qualifiers must be set before launch so the activity's resources resolve with them; an
        // empty property keeps Robolectric's default configuration.
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        MainActivity activity = AppLauncher.launch(true).get();
        // launch only waits for the splash to hide; this extra second lets the first screen's
        // frames and posted work settle before capture.
        AppLauncher.idle(1000);
        View root = activity.getWindow().getDecorView();
        System.out.println("=== iMuscle 2: " + activity.getTitle() + " (" + qualifiers + ")");
        print(root, "");
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // isShown is false when the view or any ancestor is hidden, so returning here skips the
        // whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        // A TextView with text prints that text. Any other clickable view with an id prints its
        // resource entry name. Containers without an id add only their children's lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            System.out.println(indent + view.getClass().getSimpleName() + " [" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

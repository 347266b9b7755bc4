/*
 * Launches the app with and without the data pack and checks what the user is left with. With the
 * pack, the loaded counts are checked along with the model screen's controls. Without it, the
 * no-data dialog's confirm starts a download service, which the test runs by hand. The error
 * dialog that follows must close the activity.
 */
package com.zenlevio.imuscle.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.AppLauncher;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.helpers.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsDataAndModelAndShowsTheModelScreen() throws Exception {
        // The other test passes false and meets the no-data dialog, so true here is the launch
        // that has its data.
        MainActivity activity = AppLauncher.launch(true).get();

        DataHelper data = DataHelper.getInstance();
        // These counts are the ones the bundled data is expected to hold; they change if that data
        // changes.
        assertEquals(12, data.getAllExercises().size());
        assertEquals(3, data.getPresets().size());
        assertTrue(data.getMuscles().contains("Biceps Brachii"));
        assertEquals(17, data.getMuscles().size());
        // The splash is hidden as INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash_frame).getVisibility());
        assertTrue(activity.findViewById(R.id.plus).isShown());
        assertTrue(activity.findViewById(R.id.menu_button).isShown());
        assertEquals("Muscles", ((TextView) activity.findViewById(R.id.title_1)).getText().toString());
    }

    @Test
    public void withoutTheDataPackTheDownloadEndsInItsError() throws Exception {
        MainActivity activity = AppLauncher.launch(false).get();
        // getLatestAlertDialog returns the dialog shown most recently, which here is the one
        // raised by the missing pack.
        AlertDialog noData = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_data), shadowOf(noData).getTitle().toString());

        // Confirming starts the download service; the next line takes that started intent from the
        // application shadow.
        noData.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric does not run started services by itself, so the intent goes to the
        // downloader's controller and startCommand runs it with flags 0 and start id 1.
        AppLauncher.sDownloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        // The failure reaches the screen through the main looper, so the test idles before reading
        // the newest dialog.
        AppLauncher.idle(100);

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.download_pack_error), shadowOf(error).getMessage().toString());
        // Dismissing the error gives up on the download, and the activity must then be finishing.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(100);
        assertTrue(activity.isFinishing());
    }
}

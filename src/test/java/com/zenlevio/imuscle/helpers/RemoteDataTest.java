package com.zenlevio.imuscle.helpers;

import static org.junit.Assert.assertEquals;

import com.zenlevio.imuscle.data.App;
import com.zenlevio.imuscle.feed.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RemoteDataTest {

    @Test
    public void feedGivesHelpAddressAndAvailableApps() throws Exception {
        FeedServer.start();
        DataHelper dataHelper = DataHelper.getInstance();
        dataHelper.setContext(RuntimeEnvironment.getApplication());

        // The results are read right after this call returns, so the call must finish its loading
        // before returning.
        dataHelper.loadRemoteData();

        ArrayList<App> apps = dataHelper.getApplications();
        assertEquals("http://127.0.0.1:8765/help.pdf", dataHelper.getHelpURL());
        // Two app entries are expected; the second is checked field by field.
        assertEquals(2, apps.size());
        assertEquals("app2", apps.get(1).identifier);
        assertEquals("http://127.0.0.1:8765/app2.html", apps.get(1).url);
        assertEquals("http://127.0.0.1:8765/app2.png", apps.get(1).iconURL);
    }
}

package com.alrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void reset() { AppState.instance = null; }

    @Test public void startShowsStateStartsMonitorAndSavesSwitches() {
        Application app = RuntimeEnvironment.getApplication();
        AppState.get(app).screenTimeSeconds = 125;
        AppState.get(app).save();

        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("alrero_service").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("alrero_warnings").getImportance());
        assertEquals(AppMonitorService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(TestViews.texts(main).contains("2m 5s"));

        TestViews.click(main, "Twitter");
        AppState.instance = null;
        assertTrue(AppState.get(app).isBlocked("com.twitter.android"));
    }
}

package com.alrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void reset() { AppState.instance = null; }

    @Test public void startShowsStateStartsMonitorAndSavesSwitches() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppState.get(ctx).screenTimeSeconds = 125;
        AppState.get(ctx).save();

        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("alrero_service").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("alrero_warnings").getImportance());
        assertEquals(AppMonitorService.class.getName(),
            shadowOf((Application) ctx).getNextStartedService().getComponent().getClassName());
        assertTrue(texts(main.getWindow().getDecorView()).contains("2m 5s"));

        Switch twitter = null;
        for (View v : views(main.getWindow().getDecorView())) {
            if (v instanceof Switch && ((Switch) v).getText().toString().contains("Twitter")) twitter = (Switch) v;
        }
        assertNotNull(twitter);
        twitter.performClick();
        AppState.instance = null;
        assertTrue(AppState.get(ctx).isBlocked("com.twitter.android"));
    }

    static List<View> views(View v) {
        List<View> all = new ArrayList<>();
        all.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return all;
    }

    static List<String> texts(View root) {
        List<String> all = new ArrayList<>();
        for (View v : views(root)) if (v instanceof TextView) all.add(((TextView) v).getText().toString());
        return all;
    }
}

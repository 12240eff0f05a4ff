package com.alrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppMonitorServiceTest {
    private Application app;
    private AppState state;

    @Before public void reset() {
        AppState.instance = null;
        app = RuntimeEnvironment.getApplication();
        state = AppState.get(app);
    }

    private void bank(long seconds) {
        state.screenTimeSeconds = seconds;
        state.save();
    }

    private void inFront(String pkg) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(0)
                .setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(System.currentTimeMillis()).build());
    }

    private void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String ongoingText() { return shadowOf(notification(1001)).getContentText().toString(); }

    @Test public void blockedAppSpendsTheBankWarnsAndTimesOut() {
        bank(65);
        inFront("com.instagram.android");
        Robolectric.buildService(AppMonitorService.class).create();
        idle(10);
        assertTrue("one second a second, not one a poll", state.screenTimeSeconds >= 54 && state.screenTimeSeconds <= 56);
        assertEquals("⏱ " + AppState.formatTime(state.screenTimeSeconds) + " remaining", ongoingText());
        assertNotNull(notification(1002));

        idle(60);
        assertEquals(0, state.screenTimeSeconds);
        // Newest first: the next poll, with nothing left, opens it again as "blocked".
        assertEquals("blocked", shadowOf(app).getNextStartedActivity().getStringExtra("reason"));
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(WorkoutOverlayActivity.class.getName(), overlay.getComponent().getClassName());
        assertEquals("timeout", overlay.getStringExtra("reason"));
        assertEquals("Instagram", overlay.getStringExtra("appName"));
        assertEquals("📸", overlay.getStringExtra("emoji"));
    }

    @Test public void emptyBankOpensTheOverlayOncePerApp() {
        inFront("com.instagram.android");
        Robolectric.buildService(AppMonitorService.class).create();
        idle(3);
        assertEquals("blocked", shadowOf(app).getNextStartedActivity().getStringExtra("reason"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void unblockedAppOwnAppAndScreenOffSpendNothing() {
        bank(100);
        inFront("com.twitter.android");
        Robolectric.buildService(AppMonitorService.class).create();
        idle(3);
        inFront(app.getPackageName());
        idle(3);
        inFront("com.instagram.android");
        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
        idle(3);
        assertEquals(100, state.screenTimeSeconds);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void upkeep() {
        ServiceController<AppMonitorService> controller = Robolectric.buildService(AppMonitorService.class,
            new Intent().setAction("UPDATE_NOTIF")).create();
        bank(300);
        controller.startCommand(0, 1);
        assertEquals("⏱ 5m 0s remaining", ongoingText());

        controller.get().onTaskRemoved(null);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME, shadowOf(am).getNextScheduledAlarm().type);

        controller.destroy();
        inFront("com.instagram.android");
        idle(3);
        assertEquals(300, state.screenTimeSeconds);
    }
}

/*
 * Runs as a foreground service that checks every half second which app is in front. While a
 * package marked blocked in AppState is in front, it spends one stored screen-time second per
 * wall-clock second, and once the balance is zero it launches WorkoutOverlayActivity. Each check
 * reloads AppState from preferences, so seconds credited elsewhere are seen. The ongoing
 * notification is rebuilt from the same state after each deduction or on an UPDATE_NOTIF start
 * command. Polling starts in onCreate and stops when onDestroy removes the runnable.
 */
package com.alrero.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class AppMonitorService extends Service {
    /**
     * Polling at 500 ms is finer than the 1000 ms deduction gate in checkForegroundApp, so time is
     * charged close to once per second.
     */
    private static final int CHECK_INTERVAL_MS = 500;
    /**
     * Shared by startForeground and every later notify, so updates replace the ongoing
     * notification instead of adding new ones; the low-time warning uses 1002 to stay separate.
     */
    private static final int NOTIF_ID = 1001;

    /**
     * Main-looper handler, so every check and every AppState access from this service runs on the
     * UI thread, one at a time.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String lastForegroundApp = "";
    /**
     * Package for which the blocked overlay was last launched; it is cleared whenever time remains
     * or a non-blocked app is in front, so the overlay is launched again only after the user
     * leaves and returns.
     */
    private String currentlyOverlaying = "";
    private AppState state;
    /**
     * Wall-clock millis of the last one-second deduction; starting at 0 means the first blocked
     * tick deducts at once.
     */
    private long lastTimeDeduct = 0;

    private Runnable checkRunnable = new Runnable() {
        @Override public void run() {
            checkForegroundApp();
            // Reschedules itself after each check, so the loop keeps running until onDestroy
            // removes it.
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        state = AppState.get(this);
        startForeground(NOTIF_ID, buildNotification());
        handler.post(checkRunnable);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "UPDATE_NOTIF".equals(intent.getAction())) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.notify(NOTIF_ID, buildNotification());
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart may
        // deliver a null intent, which the check above allows for.
        return START_STICKY;
    }

    // Keep alive if task removed
    @Override public void onTaskRemoved(Intent rootIntent) {
        Intent restartIntent = new Intent(getApplicationContext(), AppMonitorService.class);
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 1,
            restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // A one-shot alarm one second later starts this service again after the app's task is
        // swiped away; ELAPSED_REALTIME does not wake a sleeping device.
        if (am != null) am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pi);
        super.onTaskRemoved(rootIntent);
    }

    private void checkForegroundApp() {
        String fg = getForegroundApp();
        if (fg == null || fg.isEmpty()) return;
        if (fg.equals(getPackageName())) return; // ignore self

        // Reloading here picks up seconds credited by logWorkout and also applies load's day
        // rollover, which zeroes the balance on a new day.
        state.load();

        boolean isBlocked = state.isBlocked(fg);

        if (isBlocked) {
            if (state.screenTimeSeconds > 0) {
                // Deduct time slowly (countdown in real-time)
                long now = System.currentTimeMillis();
                // Example: ticks at 0, 500, 1000 and 1500 ms after a deduction charge one second,
                // at the 1000 ms tick only.
                if (now - lastTimeDeduct >= 1000) {
                    state.deductTime(1);
                    lastTimeDeduct = now;
                    updateNotification();
                    // Show low-time warning
                    if (state.screenTimeSeconds == 60) sendLowTimeNotification();
                    // Reaching zero on this deduction opens the overlay with reason "timeout"; the
                    // warning above fires once because the balance falls by exactly one per
                    // deduction and 60 is matched exactly.
                    if (state.screenTimeSeconds <= 0) triggerOverlay(fg, "timeout");
                }
                // Clear any existing overlay
                currentlyOverlaying = "";
            } else {
                // No screen time - show overlay
                if (!fg.equals(currentlyOverlaying)) {
                    // Remembering the package stops the overlay from being relaunched on every 500
                    // ms tick while the same blocked app stays in front.
                    currentlyOverlaying = fg;
                    triggerOverlay(fg, "blocked");
                }
            }
        } else {
            currentlyOverlaying = "";
        }

        // Track foreground change
        if (!fg.equals(lastForegroundApp)) {
            lastForegroundApp = fg;
        }
    }

    private void triggerOverlay(String packageName, String reason) {
        AppState.BlockedApp app = state.findApp(packageName);
        // Falls back to the raw package name and a phone emoji when the package has no BlockedApp
        // entry.
        String appName = app != null ? app.displayName : packageName;
        String emoji = app != null ? app.emoji : "📱";
        Intent intent = new Intent(this, WorkoutOverlayActivity.class);
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP with
        // CLEAR_TOP reuses an existing overlay instance instead of stacking copies.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("packageName", packageName);
        intent.putExtra("appName", appName);
        intent.putExtra("emoji", emoji);
        intent.putExtra("reason", reason);
        startActivity(intent);
    }

    private String getForegroundApp() {
        // Any exception yields null, which checkForegroundApp treats as no app in front.
        try {
            // With the screen off no app is in front, so the last-used one is not taken as foreground.
            if (!getSystemService(PowerManager.class).isInteractive()) return null;
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // Only packages used within the last ten seconds are considered; the daily bucket is
            // queried over that window.
            List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 10000, now);
            if (stats == null || stats.isEmpty()) return null;
            SortedMap<Long, UsageStats> sortedMap = new TreeMap<>();
            // Keyed by last-used time, so the last key belongs to the most recently used package;
            // when two share a timestamp, the one later in the list wins.
            for (UsageStats s : stats) sortedMap.put(s.getLastTimeUsed(), s);
            if (sortedMap.isEmpty()) return null;
            return sortedMap.get(sortedMap.lastKey()).getPackageName();
        } catch (Exception e) { return null; }
    }

    private void updateNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.notify(NOTIF_ID, buildNotification());
    }

    private Notification buildNotification() {
        // Re-fetches the singleton, so the text reflects whatever screenTimeSeconds holds in
        // memory; it does not reload from preferences.
        state = AppState.get(this);
        Intent mainIntent = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, mainIntent,
            PendingIntent.FLAG_IMMUTABLE);

        // Example: 3725 seconds gives "⏱ 1h 2m remaining"; a zero balance shows the workout prompt
        // instead.
        String timeText = state.screenTimeSeconds > 0
            ? "⏱ " + AppState.formatTime(state.screenTimeSeconds) + " remaining"
            : "🔒 No screen time — do a workout!";

        return new NotificationCompat.Builder(this, "alrero_service")
            .setContentTitle("💪 AlreRo Active")
            .setContentText(timeText)
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    private void sendLowTimeNotification() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, mainIntent,
            PendingIntent.FLAG_IMMUTABLE);
        // High priority on its own channel with auto-cancel, so this alert disappears when tapped,
        // unlike the ongoing service notification.
        Notification n = new NotificationCompat.Builder(this, "alrero_warnings")
            .setContentTitle("⚠️ AlreRo — 1 Minute Left!")
            .setContentText("Screen time almost up! Open AlreRo to do a quick workout.")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build();
        getSystemService(NotificationManager.class).notify(1002, n);
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        // Without removing the callback, the runnable would keep reposting itself on the main
        // looper after the service is gone.
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }
}

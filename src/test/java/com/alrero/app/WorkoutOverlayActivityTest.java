/*
 * Robolectric tests that open WorkoutOverlayActivity for a blocked app, press its buttons by their
 * label text through TestViews, then check the shared AppState, the started service or activity,
 * and whether the overlay finishes. Each test resets the static AppState, sets fields on it, and
 * only then opens the overlay.
 */
package com.alrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkoutOverlayActivityTest {
    private Application app;
    private AppState state;

    @Before public void reset() {
        // Cleared before AppState.get so a static instance left by an earlier test does not carry
        // its counters into this one.
        AppState.instance = null;
        app = RuntimeEnvironment.getApplication();
        state = AppState.get(app);
    }

    private WorkoutOverlayActivity open() {
        // Saves the fields each test set on state before the activity is built and set up.
        state.save();
        return Robolectric.buildActivity(WorkoutOverlayActivity.class, new Intent()
            .putExtra("packageName", "com.instagram.android").putExtra("appName", "Instagram")
            .putExtra("emoji", "📸").putExtra("reason", "blocked")).setup().get();
    }

    private static void click(WorkoutOverlayActivity overlay, String text, int times) {
        for (int i = 0; i < times; i++) TestViews.click(overlay, text);
    }

    @Test public void manualWorkoutIsClampedRewardedLoggedAndUnlocks() {
        state.streak = 4;
        state.lastWorkoutDate = java.time.LocalDate.now().toString();
        WorkoutOverlayActivity overlay = open();
        assertTrue(TestViews.texts(overlay).contains("0m 43s"));  // 20 reps * 1.8 s * 1.2 (streak 4)

        // Three -10 steps from the default 20 show 1, so the count is held at a floor of 1 instead
        // of reaching zero or below.
        click(overlay, "-10", 3);
        assertTrue(TestViews.texts(overlay).contains("1"));
        // Seven +50 steps from 1 would give 351, but 300 is shown, which is the upper clamp.
        click(overlay, "+50 🔥", 7);
        assertTrue(TestViews.texts(overlay).contains("300"));
        TestViews.click(overlay, "+10kg");
        // The variation picker is the second Spinner in the view tree, hence skip(1).
        Spinner variation = (Spinner) TestViews.all(overlay.getWindow().getDecorView()).stream()
            .filter(v -> v instanceof Spinner).skip(1).findFirst().get();
        variation.setSelection(2);  // Diamond Push Ups, 1.5×
        // Runs pending main-thread work so the selection listener updates the displayed time
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // 300 reps * 1.8 s * 1.5 * 1.2 (10 kg) * 1.2 (streak 4) = 1166 s
        assertTrue(TestViews.texts(overlay).contains("19m 26s"));

        TestViews.click(overlay, "Challenge Done! Unlock Instagram");
        // The banked seconds match the 19m 26s shown on the button, 1166 seconds.
        assertEquals(1166, state.screenTimeSeconds);
        assertEquals(300, state.totalRepsToday);
        assertEquals(116, state.caloriesToday);
        assertTrue(state.journey.totalXP >= 450);
        AppState.WorkoutEntry entry = state.history.get(0);
        assertEquals("Diamond Push Ups", entry.variation);
        assertEquals(10, entry.weightKg);
        assertEquals("UPDATE_NOTIF", shadowOf(app).getNextStartedService().getAction());
        assertTrue(overlay.isFinishing());
    }

    @Test public void spendNeedsFiveBankedMinutes() {
        // This is one second short of the 300 seconds that five minutes cost.
        state.screenTimeSeconds = 299;
        WorkoutOverlayActivity poor = open();
        assertFalse(TestViews.find(poor, "Spend 5 Min").isEnabled());

        state.screenTimeSeconds = 300;
        WorkoutOverlayActivity rich = open();
        TestViews.click(rich, "Spend 5 Min");
        // Spending five minutes from exactly 300 seconds leaves 0.
        assertEquals(0, state.screenTimeSeconds);
        assertTrue(rich.isFinishing());
    }

    @Test public void homeLeavesForTheHomeScreen() {
        WorkoutOverlayActivity overlay = open();
        TestViews.click(overlay, "Go to Home Screen");
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(overlay.isFinishing());
    }
}

package com.alrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    private Application app;

    @Before public void reset() {
        AppState.instance = null;
        app = RuntimeEnvironment.getApplication();
    }

    /** A fresh AppState whose last save, and last workout, were daysAgo days ago. */
    private AppState savedDaysAgo(int daysAgo, int streak) {
        String day = LocalDate.now().minusDays(daysAgo).toString();
        app.getSharedPreferences("alrero", Context.MODE_PRIVATE).edit()
            .putString("date", day).putString("lastWorkout", day).putInt("streak", streak)
            .putInt("reps", 40).putLong("screenTime", 500).commit();
        AppState.instance = null;
        return AppState.get(app);
    }

    @Test public void ranksAtTheirEdges() {
        assertEquals(0, AppState.rankFor(0));
        assertEquals(0, AppState.rankFor(499));
        assertEquals(1, AppState.rankFor(500));
        assertEquals(8, AppState.rankFor(100000));
        assertEquals(500, AppState.xpToNextRank(0));
        assertEquals(1000, AppState.xpToNextRank(500));
        assertEquals(0, AppState.xpToNextRank(100000));
        assertEquals(1500, AppState.xpForNextRank(500));
        assertEquals(100000, AppState.xpForNextRank(100000));
    }

    @Test public void streakAndDailyCounters() {
        AppState yesterday = savedDaysAgo(1, 3);
        assertEquals("yesterday's streak survives the night", 3, yesterday.streak);
        assertEquals(0, yesterday.totalRepsToday);
        assertEquals(0, yesterday.screenTimeSeconds);
        yesterday.logWorkout("squats", 10, 1f, 0, "Regular Squats");
        assertEquals(4, yesterday.streak);

        AppState gap = savedDaysAgo(3, 3);
        gap.logWorkout("squats", 10, 1f, 0, "Regular Squats");
        assertEquals("a gap restarts it", 1, gap.streak);

        AppState today = savedDaysAgo(0, 3);
        assertEquals(40, today.totalRepsToday);
        today.logWorkout("squats", 10, 1f, 0, "Regular Squats");
        assertEquals("the same day leaves it", 3, today.streak);
    }

    @Test public void missionNeedsItsExerciseAndRepsInOneWorkoutAndPaysOnce() {
        AppState state = AppState.get(app);
        int[] m = AppState.MISSIONS[state.getDailyMissionIdx()];
        String exercise = AppState.MISSION_EXERCISE_IDS[m[0]];
        String other = AppState.MISSION_EXERCISE_IDS[(m[0] + 1) % 3];

        state.logWorkout(other, m[1], 1f, 0, "");
        state.logWorkout(exercise, m[1] - 1, 1f, 0, "");
        assertFalse(state.journey.missionCompleted);
        assertEquals(2 * m[1] - 1, state.journey.totalXP);

        state.logWorkout(exercise, m[1], 1f, 0, "");
        state.logWorkout(exercise, m[1], 1f, 0, "");
        assertTrue(state.journey.missionCompleted);
        assertEquals(4 * m[1] - 1 + m[2], state.journey.totalXP);
    }

    @Test public void historyIsNewestFirstAndCapped() {
        AppState state = AppState.get(app);
        for (int reps = 1; reps <= 101; reps++) state.logWorkout("pushups", reps, 1f, 0, "");
        assertEquals(100, state.history.size());
        assertEquals(101, state.history.get(0).reps);
        assertEquals(2, state.history.get(99).reps);
    }

    @Test public void formatting() {
        assertEquals("1h 2m", AppState.formatTime(3725));
        assertEquals("2m 5s", AppState.formatTime(125));
        assertEquals("0m", AppState.formatTimeShort(59));
        assertEquals("1h 2m", AppState.formatTimeShort(3725));
    }

    @Test public void defaultAppsWhenNoneAreStored() {
        app.getSharedPreferences("alrero", Context.MODE_PRIVATE).edit().putString("blockedApps", "[]").commit();
        AppState state = AppState.get(app);
        assertEquals(7, state.blockedApps.size());
        assertTrue(state.isBlocked("com.instagram.android"));
        assertFalse(state.isBlocked("com.twitter.android"));
    }
}

/*
 * Holds the app's whole state in one lazily created instance. This covers today's screen-time
 * balance, reps and calories, the workout streak, the blocked-app list, workout history, settings
 * and long-term journey progress, all written to one preferences file, with list and object fields
 * stored as Gson JSON. logWorkout turns a set of reps into earned seconds, XP and daily-mission
 * progress and then saves, while deductTime spends seconds. Each save stamps today's date, and
 * load uses that stamp to decide whether to restore today's counters or reset them. Static helpers
 * map XP to ranks and format second counts for display.
 */
package com.alrero.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton persisted to the "alrero" preferences. Daily counters reset when the
 * stored date is not today.
 */
public class AppState {
    /**
     * Parallel arrays indexed by rank; the thresholds must stay ascending because rankFor scans
     * from the top down.
     */
    public static final String[] RANK_NAMES = {"Beginner","Trainee","Athlete","Warrior","Champion","Elite","Master","Legend","God Mode"};
    public static final String[] RANK_BADGES = {"🌱","⚡","🔥","⚔️","🏆","💎","👑","🌟","🔱"};
    public static final int[] RANK_XP_THRESHOLDS = {0,500,1500,3000,6000,12000,25000,50000,100000};

    /**
     * Each row is {exercise index into the MISSION_EXERCISE_* arrays, reps required in a single
     * logged set, bonus XP}; getDailyMissionIdx picks one row per day.
     */
    public static final int[][] MISSIONS = {
        {0,10,25},{1,15,30},{2,20,35},{0,25,50},{1,30,55},
        {2,30,55},{0,50,80},{1,50,80},{2,50,80},{0,100,150}
    };
    public static final String[] MISSION_EXERCISE_NAMES = {"Push Ups","Squats","Sit Ups"};
    public static final String[] MISSION_EXERCISE_EMOJIS = {"🤜","🦵","🔄"};
    public static final String[] MISSION_EXERCISE_IDS = {"pushups","squats","situps"};

    /**
     * Created on the first get call and shared afterwards; get does no locking.
     */
    public static AppState instance;
    private SharedPreferences prefs;
    private Gson gson = new Gson();

    // Core state
    public long screenTimeSeconds = 0;
    public int totalRepsToday = 0;
    public int caloriesToday = 0;
    public int streak = 0;
    /**
     * Date in the yyyy-MM-dd form of LocalDate.toString for the last day with a logged workout;
     * logWorkout compares it with today and yesterday to drive the streak.
     */
    public String lastWorkoutDate = "";

    public List<BlockedApp> blockedApps = new ArrayList<>();
    public List<WorkoutEntry> history = new ArrayList<>();

    public Settings settings = new Settings();

    public Journey journey = new Journey();

    public static class BlockedApp {
        public String packageName;
        public String displayName;
        public String emoji;
        public boolean blocked;
        public BlockedApp(String pkg, String name, String emoji, boolean blocked) {
            this.packageName = pkg; this.displayName = name; this.emoji = emoji; this.blocked = blocked;
        }
    }

    public static class WorkoutEntry {
        public String exercise;
        public int reps;
        public int weightKg;
        public float diffMult;
        public long earnedSeconds;
        public long timestamp;
        public String variation;
    }

    public static class Settings {
        public int unlockReps = 50;
        public String unlockExercise = "pushups";
        /**
         * Seconds earned per rep before the difficulty, weight and streak multipliers in
         * logWorkout are applied.
         */
        public float baseSecondsPerRep = 1.8f;
    }

    public static class Journey {
        public int totalXP = 0;
        public int totalRepsEver = 0;
        public int totalPushups = 0;
        public int totalSquats = 0;
        public int totalSitups = 0;
        public String missionDate = "";
        public boolean missionCompleted = false;
        /**
         * Keys of bonuses claimed today; replaced with an empty list when the first workout of a
         * new day is logged.
         */
        public List<String> bonusDone = new ArrayList<>();
    }

    /**
     * Example: for 2000 XP the scan fails 100000 down to 3000 and passes 1500, so the rank is 2;
     * negative XP falls through to 0.
     */
    public static int rankFor(int xp) {
        for (int i = RANK_XP_THRESHOLDS.length - 1; i >= 0; i--) {
            if (xp >= RANK_XP_THRESHOLDS[i]) return i;
        }
        return 0;
    }

    /**
     * Example: for 2000 XP this gives 3000 − 2000 = 1000; at the top rank (100000 or more) it
     * returns 0.
     */
    public static int xpToNextRank(int xp) {
        int rank = rankFor(xp);
        if (rank >= RANK_XP_THRESHOLDS.length - 1) return 0;
        return RANK_XP_THRESHOLDS[rank + 1] - xp;
    }

    public static int xpForCurrentRank(int xp) {
        int rank = rankFor(xp);
        return RANK_XP_THRESHOLDS[rank];
    }

    public static int xpForNextRank(int xp) {
        int rank = rankFor(xp);
        // At the top rank the current threshold is returned, since there is no next one.
        if (rank >= RANK_XP_THRESHOLDS.length - 1) return RANK_XP_THRESHOLDS[rank];
        return RANK_XP_THRESHOLDS[rank + 1];
    }

    public int getDailyMissionIdx() {
        LocalDate now = LocalDate.now();
        // Day of year runs from 1 to 366, so day 45 gives index 5, a 30-rep sit-up mission worth
        // 55 XP; consecutive days step through the table.
        return now.getDayOfYear() % MISSIONS.length;
    }

    public static AppState get(Context context) {
        // Keeps the application context, so the instance does not hold on to an activity.
        if (instance == null) instance = new AppState(context.getApplicationContext());
        return instance;
    }

    private AppState(Context context) {
        prefs = context.getSharedPreferences("alrero", Context.MODE_PRIVATE);
        load();
        // Defaults are added whenever the loaded list is empty, including a saved list that was
        // emptied.
        if (blockedApps.isEmpty()) addDefaults();
    }

    /**
     * Adds seven entries with the first three enabled for blocking, then saves them at once.
     */
    private void addDefaults() {
        blockedApps.add(new BlockedApp("com.instagram.android", "Instagram", "📸", true));
        blockedApps.add(new BlockedApp("com.zhiliaoapp.musically", "TikTok", "🎵", true));
        blockedApps.add(new BlockedApp("com.snapchat.android", "Snapchat", "👻", true));
        blockedApps.add(new BlockedApp("com.twitter.android", "Twitter / X", "🐦", false));
        blockedApps.add(new BlockedApp("com.facebook.katana", "Facebook", "👤", false));
        blockedApps.add(new BlockedApp("com.reddit.frontpage", "Reddit", "🤖", false));
        blockedApps.add(new BlockedApp("com.google.android.youtube", "YouTube", "▶️", false));
        save();
    }

    public void load() {
        // LocalDate.toString gives yyyy-MM-dd, so the dates compare as plain strings.
        String today = LocalDate.now().toString();
        String savedDate = prefs.getString("date", "");

        // Reset daily counters if new day
        if (!savedDate.equals(today)) {
            String yesterday = LocalDate.now().minusDays(1).toString();
            // The streak survives only if the last save was yesterday; an older stamp zeroes it,
            // and an empty stamp (nothing saved yet) leaves the field as it is.
            if (savedDate.equals(yesterday)) {
                streak = prefs.getInt("streak", 0);
            } else if (!savedDate.isEmpty()) {
                streak = 0;
            }
            // The reset happens only in memory; preferences keep the old date until the next save,
            // so every load before then repeats it.
            screenTimeSeconds = 0;
            totalRepsToday = 0;
            caloriesToday = 0;
            // Keep the previous workout date so the streak can continue today
            lastWorkoutDate = prefs.getString("lastWorkout", "");
        } else {
            screenTimeSeconds = prefs.getLong("screenTime", 0);
            totalRepsToday = prefs.getInt("reps", 0);
            caloriesToday = prefs.getInt("calories", 0);
            streak = prefs.getInt("streak", 0);
            // Defaults to today here, unlike the empty default on the rollover branch.
            lastWorkoutDate = prefs.getString("lastWorkout", today);
        }

        String blockedJson = prefs.getString("blockedApps", null);
        if (blockedJson != null) {
            Type t = new TypeToken<List<BlockedApp>>(){}.getType();
            // Replaces the list wholesale with the decoded JSON.
            blockedApps = gson.fromJson(blockedJson, t);
        }

        String historyJson = prefs.getString("history", null);
        if (historyJson != null) {
            Type t = new TypeToken<List<WorkoutEntry>>(){}.getType();
            history = gson.fromJson(historyJson, t);
        }

        String settingsJson = prefs.getString("settings", null);
        if (settingsJson != null) settings = gson.fromJson(settingsJson, Settings.class);

        String journeyJson = prefs.getString("journey", null);
        if (journeyJson != null) journey = gson.fromJson(journeyJson, Journey.class);
        // A stored value that decodes to null is replaced with a fresh Journey.
        if (journey == null) journey = new Journey();
    }

    public void save() {
        String today = LocalDate.now().toString();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after sees these values.
        prefs.edit()
            .putLong("screenTime", screenTimeSeconds)
            .putInt("reps", totalRepsToday)
            .putInt("calories", caloriesToday)
            .putInt("streak", streak)
            .putString("date", today)
            .putString("lastWorkout", lastWorkoutDate)
            .putString("blockedApps", gson.toJson(blockedApps))
            .putString("history", gson.toJson(history))
            .putString("settings", gson.toJson(settings))
            .putString("journey", gson.toJson(journey))
            .apply();
    }

    // Log a workout and return earned seconds
    public long logWorkout(String exercise, int reps, float diffMult, int weightKg, String variation) {
        String today = LocalDate.now().toString();
        long earnedSeconds = 0;

        // Streak logic
        if (!lastWorkoutDate.equals(today)) {
            String yesterday = LocalDate.now().minusDays(1).toString();
            // A last workout yesterday extends the streak, any older date or none restarts it at
            // 1, and a second workout today leaves it unchanged.
            streak = lastWorkoutDate.equals(yesterday) ? streak + 1 : 1;
            lastWorkoutDate = today;
        }

        float weightBonus = 1 + (weightKg * 0.02f);
        // Adds 5% per streak day, capped at 50% from a ten-day streak on.
        float streakBonus = 1 + (Math.min(streak * 0.05f, 0.5f));
        // Example: 20 reps at base 1.8, difficulty 1.0, 10 kg (1.2) and a 3-day streak (1.15)
        // gives 49.68, rounded to 50 seconds.
        earnedSeconds = Math.round((double) reps * settings.baseSecondsPerRep * diffMult * weightBonus * streakBonus);
        // Squats count 0.5 kcal per rep and other exercises 0.35, raised 1% per kg; 20 push-ups at
        // 10 kg give 7.7, rounded to 8.
        int cal = Math.round(reps * (exercise.equals("squats") ? 0.5f : 0.35f) * (1 + weightKg * 0.01f));

        screenTimeSeconds += earnedSeconds;
        totalRepsToday += reps;
        caloriesToday += cal;

        // XP
        int xpEarned = Math.round(reps * diffMult);
        journey.totalXP += xpEarned;
        journey.totalRepsEver += reps;

        // Check daily mission
        // Mission progress and bonuses reset the first time a workout is logged on a new day.
        if (!journey.missionDate.equals(today)) {
            journey.missionDate = today;
            journey.missionCompleted = false;
            journey.bonusDone = new ArrayList<>();
        }
        if (!journey.missionCompleted) {
            int mIdx = getDailyMissionIdx();
            int[] m = MISSIONS[mIdx];
            // The mission is judged per set, so reps from separate sets of the same exercise are
            // not added up, and the bonus is granted once per day.
            if (MISSION_EXERCISE_IDS[m[0]].equals(exercise) && reps >= m[1]) {
                journey.missionCompleted = true;
                journey.totalXP += m[2];
            }
        }

        // Log history
        WorkoutEntry entry = new WorkoutEntry();
        entry.exercise = exercise;
        entry.reps = reps;
        entry.weightKg = weightKg;
        entry.diffMult = diffMult;
        entry.earnedSeconds = earnedSeconds;
        entry.timestamp = System.currentTimeMillis();
        entry.variation = variation;
        // Newest entries go first; once the list passes 100, the oldest entry at the end is
        // dropped.
        history.add(0, entry);
        if (history.size() > 100) history.remove(history.size() - 1);

        save();
        return earnedSeconds;
    }

    public boolean isBlocked(String packageName) {
        for (BlockedApp app : blockedApps) {
            // True only for a listed package whose blocked flag is set; unlisted packages are
            // never blocked.
            if (app.packageName.equals(packageName) && app.blocked) return true;
        }
        return false;
    }

    public BlockedApp findApp(String packageName) {
        for (BlockedApp app : blockedApps) {
            // Ignores the blocked flag, so disabled entries are still found; the first match in
            // list order wins.
            if (app.packageName.equals(packageName)) return app;
        }
        return null;
    }

    public void deductTime(long seconds) {
        // Clamps at zero and saves on every call, which the monitor service makes about once per
        // second.
        screenTimeSeconds = Math.max(0, screenTimeSeconds - seconds);
        save();
    }

    public static String formatTime(long seconds) {
        long m = seconds / 60;
        long s = seconds % 60;
        // Example: 3725 seconds is 62 minutes, shown as "1h 2m" with the seconds dropped; 125
        // seconds gives "2m 5s".
        if (m >= 60) {
            long h = m / 60;
            m = m % 60;
            return h + "h " + m + "m";
        }
        return m + "m " + s + "s";
    }

    public static String formatTimeShort(long seconds) {
        long m = seconds / 60;
        // Example: 125 seconds gives "2m" and 3725 seconds gives "1h 2m"; seconds are always
        // dropped.
        if (m >= 60) return (m/60) + "h " + (m%60) + "m";
        return m + "m";
    }
}

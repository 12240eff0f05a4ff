/*
 * Presents a full-screen lock-style screen for the app named in the launching intent. The user
 * leaves it by logging exercise reps, spending banked screen time or going home. buildUI creates
 * every view in code and keeps references in fields. The update methods then rewrite those views
 * from the selection fields and the shared AppState, so buildUI must have run first. Reps come
 * from the manual buttons or as a result from CameraWorkoutActivity. Logging hands the current
 * selection to AppState.logWorkout and asks AppMonitorService to refresh its notification; logging
 * and spending both finish the activity.
 */
package com.alrero.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class WorkoutOverlayActivity extends Activity {

    /**
     * Shared app state from AppState.get: it supplies settings, the streak and the screen-time
     * bank, and logWorkout and deductTime write to it.
     */
    private AppState     state;

    private TextView     tvTimeBank, tvEmoji, tvTitle, tvSubtitle, tvReps,
                         tvReward, tvChallengeLabel, tvChallengeProg;
    private Button       btnLog, btnSpend, btnCamera;
    private ProgressBar  progressChallenge;
    private Spinner      spinnerExercise, spinnerVariation;
    private LinearLayout weightRow;

    /**
     * Filled from the intent extras in onCreate and replaced in onNewIntent. Any of them may be
     * null, so display code falls back to default text.
     */
    private String packageName, appName, emoji, reason;
    /**
     * These selection fields are what logAndUnlock records and what launchCameraWorkout passes on.
     * Exercise, multiplier and variation start as the first exercise and its first variation.
     */
    private String  currentExercise  = "pushups";
    private float   currentMult      = 1.0f;
    private String  currentVariation = "Regular Push Ups";
    private int     currentWeight    = 0;
    private int     currentReps      = 20;
    /**
     * Replaced in onCreate by settings.unlockReps, so 50 only holds until then.
     */
    private int     challengeRequired = 50;

    /**
     * Each row pairs a key with the label shown in the exercise spinner. getVariations and the
     * camera intent use the key, and spinner positions index these rows.
     */
    private static final String[][] EXERCISES = {
        {"pushups", "Push Ups 🤜"}, {"squats",  "Squats 🦵"}, {"situps",  "Sit Ups 🔄"}
    };
    /**
     * Rows of {name, Float multiplier}. The multiplier is read back through a Number cast and
     * scales the reward; for example, Diamond Push Ups earn 1.5 times the regular rate.
     */
    private static final Object[][] VARIATIONS_PUSHUPS = {
        {"Regular Push Ups",1.0f},{"Wide Push Ups",1.3f},{"Diamond Push Ups",1.5f},
        {"Decline Push Ups",1.8f},{"Pike Push Ups",2.0f},{"Archer Push Ups",2.5f},{"Handstand Push Ups",3.0f}
    };
    private static final Object[][] VARIATIONS_SQUATS = {
        {"Regular Squats",1.0f},{"Sumo Squats",1.2f},{"Jump Squats",1.5f},
        {"Bulgarian Split",1.8f},{"Pistol Squats",2.2f}
    };
    private static final Object[][] VARIATIONS_SITUPS = {
        {"Regular Sit Ups",1.0f},{"Crunches",1.2f},{"Bicycle Crunches",1.5f},
        {"V-Ups",1.8f},{"Dragon Flag",2.0f},{"Toes-to-Bar",2.5f}
    };
    /**
     * Added weight in kg, one button each, left to right; 0 is shown as BW. updateWeightButtons
     * relies on the button at child index i holding WEIGHTS[i].
     */
    private static final int[] WEIGHTS = {0,5,10,20,35,50};
    /**
     * Request code that ties the camera result in onActivityResult back to launchCameraWorkout.
     */
    private static final int REQ_CAMERA_WORKOUT = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this screen appear over the lock screen, wake the display and keep it on while
        // shown.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD  |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON    |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        state       = AppState.get(this);
        packageName = getIntent().getStringExtra("packageName");
        appName     = getIntent().getStringExtra("appName");
        emoji       = getIntent().getStringExtra("emoji");
        reason      = getIntent().getStringExtra("reason");

        // Read before the update calls below, so the challenge text, the log button label and
        // later the camera intent all use the configured count.
        challengeRequired = state.settings.unlockReps;

        // The view tree must exist before the three update calls, since each writes to view fields
        // assigned in buildUI.
        setContentView(buildUI());
        updateReward();
        updateChallenge();
        updateTimeBank();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance gets the new app's extras, and the header views, subtitle, time bank and
        // unlock button label are refreshed. Reps and exercise selections keep their earlier values.
        packageName = intent.getStringExtra("packageName");
        appName     = intent.getStringExtra("appName");
        emoji       = intent.getStringExtra("emoji");
        reason      = intent.getStringExtra("reason");
        // The view fields exist only once onCreate has built the UI. challengeRequired is not
        // reloaded here either.
        if (tvTitle != null) {
            tvEmoji.setText(emoji != null ? emoji : "📱");
            tvTitle.setText((appName != null ? appName : "This app") + " is Blocked");
            tvSubtitle.setText("timeout".equals(reason) ? "⏰ Time's up! Do a workout to earn more screen time."
                : "Complete a workout to earn screen time, or spend your bank.");
            updateReward();
            updateTimeBank();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result carrying data is used. A canceled or empty result leaves the
        // manual count as it was.
        if (requestCode == REQ_CAMERA_WORKOUT && resultCode == RESULT_OK && data != null) {
            // Assigned directly rather than through changeReps, so the count is not held to the
            // 1..300 range. Zero or a missing extra changes nothing.
            int camReps = data.getIntExtra("reps", 0);
            if (camReps > 0) {
                currentReps = camReps;
                tvReps.setText(String.valueOf(camReps));
                updateReward();
                updateChallenge();
                Toast.makeText(this, "📷 " + camReps + " reps verified by camera!", Toast.LENGTH_SHORT).show();
                // Reaching the challenge logs and closes at once, e.g. 52 camera reps against 50
                // required. vibrate runs here and again inside logAndUnlock. Fewer reps only
                // update the display and wait for a manual tap.
                if (camReps >= challengeRequired) { vibrate(); logAndUnlock(); }
            }
        }
    }

    private View buildUI() {
        // A ScrollView takes one direct child, so every section goes into the vertical root
        // layout.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#0F0F1A"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(36));
        scroll.addView(root);

        // Top bar
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(0,0,0,dp(14));
        root.addView(topBar);
        TextView tvApp = new TextView(this);
        tvApp.setText("💪 AlreRo"); tvApp.setTextColor(Color.parseColor("#A78BFA"));
        tvApp.setTextSize(18); tvApp.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the app label take the spare width, which pushes the time
        // bank to the right edge.
        topBar.addView(tvApp, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tvTimeBank = new TextView(this);
        tvTimeBank.setTextColor(Color.parseColor("#34D399")); tvTimeBank.setTextSize(13);
        tvTimeBank.setTypeface(null, Typeface.BOLD);
        topBar.addView(tvTimeBank);

        // Blocked card
        LinearLayout blockCard = makeCard("#1E1E3A");
        blockCard.setGravity(Gravity.CENTER);
        blockCard.setPadding(dp(16),dp(18),dp(16),dp(18));
        root.addView(blockCard, cardLp(0));

        tvEmoji = new TextView(this);
        tvEmoji.setText(emoji != null ? emoji : "📱"); tvEmoji.setTextSize(50); tvEmoji.setGravity(Gravity.CENTER);
        blockCard.addView(tvEmoji, fullWidth());

        tvTitle = new TextView(this);
        tvTitle.setText((appName != null ? appName : "This app") + " is Blocked");
        tvTitle.setTextColor(Color.WHITE); tvTitle.setTextSize(20); tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setGravity(Gravity.CENTER); tvTitle.setPadding(0,dp(8),0,dp(4));
        blockCard.addView(tvTitle, fullWidth());

        tvSubtitle = new TextView(this);
        tvSubtitle.setText("timeout".equals(reason) ? "⏰ Time's up! Do a workout to earn more screen time."
            : "Complete a workout to earn screen time, or spend your bank.");
        tvSubtitle.setTextColor(Color.parseColor("#94A3B8")); tvSubtitle.setTextSize(13);
        tvSubtitle.setGravity(Gravity.CENTER);
        blockCard.addView(tvSubtitle, fullWidth());

        // ── Camera Workout Button (primary CTA) ──────────────────────────
        btnCamera = new Button(this);
        btnCamera.setText("📷  Start Camera Workout  (Auto-Count Reps)");
        btnCamera.setTextColor(Color.WHITE); btnCamera.setTextSize(15);
        btnCamera.setTypeface(null, Typeface.BOLD);
        btnCamera.setPadding(0,dp(16),0,dp(16));
        btnCamera.setBackgroundColor(Color.parseColor("#7C3AED"));
        btnCamera.setOnClickListener(v -> launchCameraWorkout());
        root.addView(btnCamera, cardLp(dp(14)));

        // Hint
        TextView hint = new TextView(this);
        hint.setText("Front camera shows your body • Skeleton lines guide your form • Reps counted automatically");
        hint.setTextColor(Color.parseColor("#6D5499")); hint.setTextSize(11); hint.setGravity(Gravity.CENTER);
        hint.setPadding(0,dp(4),0,0);
        root.addView(hint, fullWidth());

        // Divider
        TextView div = new TextView(this);
        div.setText("─── or log manually ───");
        div.setTextColor(Color.parseColor("#374151")); div.setTextSize(11); div.setGravity(Gravity.CENTER);
        div.setPadding(0,dp(16),0,dp(4));
        root.addView(div, fullWidth());

        // Exercise selector
        root.addView(sectionLabel("Exercise"), topMarginLp(dp(4)));
        spinnerExercise = new Spinner(this);
        // The spinner shows the display labels, and the listener maps the chosen position back to
        // the key in the same row.
        String[] exNames = new String[EXERCISES.length];
        for (int i = 0; i < EXERCISES.length; i++) exNames[i] = EXERCISES[i][1];
        ArrayAdapter<String> exAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, exNames);
        exAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerExercise.setAdapter(exAdapter);
        spinnerExercise.setBackgroundColor(Color.parseColor("#1A1A2E"));
        spinnerExercise.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                currentExercise = EXERCISES[pos][0];
                // Changing exercise rebuilds the variation list and resets the multiplier to that
                // list's first entry before the reward is recomputed.
                setupVariations(); updateReward();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        root.addView(spinnerExercise, cardLp(dp(4)));

        // Variation
        root.addView(sectionLabel("Variation / Difficulty"), topMarginLp(dp(10)));
        spinnerVariation = new Spinner(this);
        spinnerVariation.setBackgroundColor(Color.parseColor("#1A1A2E"));
        spinnerVariation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // The position indexes the array for the exercise now in effect. That is the same
                // array setupVariations built the adapter from, so the two stay aligned.
                Object[][] vars = getVariations();
                currentMult      = ((Number)vars[pos][1]).floatValue();
                currentVariation = (String)vars[pos][0];
                updateReward();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        root.addView(spinnerVariation, cardLp(dp(4)));
        // Fills the variation spinner once for the default exercise, so it is not empty before any
        // selection event.
        setupVariations();

        // Weight selector
        root.addView(sectionLabel("Added Weight"), topMarginLp(dp(10)));
        weightRow = new LinearLayout(this); weightRow.setOrientation(LinearLayout.HORIZONTAL);
        for (int w : WEIGHTS) {
            Button wb = new Button(this);
            wb.setText(w == 0 ? "BW" : "+" + w + "kg");
            wb.setTextSize(11); wb.setPadding(dp(4),dp(4),dp(4),dp(4));
            wb.setTextColor(Color.parseColor("#94A3B8"));
            wb.setBackgroundColor(Color.parseColor("#1A1A2E"));
            // Each lambda captures its own weight. A tap stores it, highlights the matching button
            // and recomputes the reward. No button is highlighted until the first tap.
            wb.setOnClickListener(v -> { currentWeight = w; updateWeightButtons(w); updateReward(); });
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            wp.setMargins(dp(2),0,dp(2),0); weightRow.addView(wb, wp);
        }
        root.addView(weightRow, cardLp(0));

        // Manual reps display
        root.addView(sectionLabel("Reps Completed (Manual)"), topMarginLp(dp(14)));
        LinearLayout counterRow = new LinearLayout(this); counterRow.setOrientation(LinearLayout.HORIZONTAL);
        counterRow.setGravity(Gravity.CENTER_VERTICAL); counterRow.setPadding(0,dp(4),0,dp(4));
        root.addView(counterRow, cardLp(0));
        // repButton sets each button's layout params, so the plain addView calls below keep its
        // margins.
        Button m10 = repButton("-10", () -> changeReps(-10));
        Button m1  = repButton("-1",  () -> changeReps(-1));
        tvReps = new TextView(this); tvReps.setText(String.valueOf(currentReps));
        tvReps.setTextColor(Color.WHITE); tvReps.setTextSize(36);
        tvReps.setTypeface(null, Typeface.BOLD); tvReps.setGravity(Gravity.CENTER);
        Button p1  = repButton("+1",  () -> changeReps(1));
        Button p10 = repButton("+10", () -> changeReps(10));
        counterRow.addView(m10); counterRow.addView(m1);
        // Weight 1 lets the count take the middle space between the minus and plus pairs.
        counterRow.addView(tvReps, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        counterRow.addView(p1); counterRow.addView(p10);

        // Quick reps
        LinearLayout quickRow = new LinearLayout(this); quickRow.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(quickRow, cardLp(dp(4)));
        // Quick adds go through changeReps, so they share its 1..300 bound; for example, 280 plus
        // 50 shows 300.
        int[] quicks = {5,15,25,50};
        for (int qv : quicks) {
            Button qb = new Button(this);
            qb.setText("+"+qv + (qv==50?" 🔥":"")); qb.setTextSize(12);
            qb.setTextColor(qv==50 ? Color.parseColor("#F472B6") : Color.parseColor("#94A3B8"));
            qb.setBackgroundColor(Color.parseColor("#1E1E3A"));
            qb.setOnClickListener(v -> changeReps(qv));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(dp(2),0,dp(2),0); quickRow.addView(qb, lp);
        }

        // Reward estimate
        LinearLayout rewardCard = makeCard("#0D1F1B");
        rewardCard.setOrientation(LinearLayout.HORIZONTAL); rewardCard.setGravity(Gravity.CENTER_VERTICAL);
        rewardCard.setPadding(dp(16),dp(12),dp(16),dp(12));
        root.addView(rewardCard, cardLp(dp(12)));
        TextView rewardLabel = new TextView(this); rewardLabel.setText("⏱ Time you'll earn:");
        rewardLabel.setTextColor(Color.parseColor("#94A3B8")); rewardLabel.setTextSize(13);
        rewardCard.addView(rewardLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tvReward = new TextView(this); tvReward.setTextColor(Color.parseColor("#34D399"));
        tvReward.setTextSize(18); tvReward.setTypeface(null, Typeface.BOLD);
        rewardCard.addView(tvReward);

        // Challenge card
        LinearLayout chCard = makeCard("#1A1030");
        chCard.setOrientation(LinearLayout.VERTICAL); chCard.setPadding(dp(16),dp(14),dp(16),dp(14));
        root.addView(chCard, cardLp(dp(6)));
        tvChallengeLabel = new TextView(this);
        tvChallengeLabel.setTextColor(Color.parseColor("#A78BFA")); tvChallengeLabel.setTextSize(11);
        tvChallengeLabel.setTypeface(null, Typeface.BOLD);
        chCard.addView(tvChallengeLabel, fullWidth());
        tvChallengeProg = new TextView(this); tvChallengeProg.setTextColor(Color.WHITE);
        tvChallengeProg.setTextSize(24); tvChallengeProg.setTypeface(null, Typeface.BOLD);
        tvChallengeProg.setPadding(0,dp(4),0,dp(4));
        chCard.addView(tvChallengeProg, fullWidth());
        // The horizontal style draws a bar rather than a spinner. A max of 100 matches the
        // percentage updateChallenge writes.
        progressChallenge = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressChallenge.setMax(100); progressChallenge.setProgress(0);
        progressChallenge.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#8B5CF6")));
        chCard.addView(progressChallenge, fullWidth());

        // Log button
        btnLog = new Button(this);
        btnLog.setText("💪  Log Workout & Unlock App");
        btnLog.setTextColor(Color.WHITE); btnLog.setTextSize(15); btnLog.setTypeface(null, Typeface.BOLD);
        btnLog.setBackgroundColor(Color.parseColor("#8B5CF6")); btnLog.setPadding(0,dp(14),0,dp(14));
        btnLog.setOnClickListener(v -> logAndUnlock());
        root.addView(btnLog, cardLp(dp(16)));

        // Spend time
        btnSpend = new Button(this);
        // spendTime deducts 300 seconds, and updateTimeBank disables this button whenever the bank
        // holds less.
        btnSpend.setText("⏱  Spend 5 Min from Bank");
        btnSpend.setTextColor(Color.WHITE); btnSpend.setTextSize(14);
        btnSpend.setBackgroundColor(Color.parseColor("#10B981")); btnSpend.setPadding(0,dp(12),0,dp(12));
        btnSpend.setOnClickListener(v -> spendTime());
        root.addView(btnSpend, cardLp(dp(6)));

        // Home
        Button btnHome = new Button(this);
        btnHome.setText("← Go to Home Screen");
        btnHome.setTextColor(Color.parseColor("#94A3B8")); btnHome.setTextSize(13);
        btnHome.setBackgroundColor(Color.parseColor("#1E1E3A")); btnHome.setPadding(0,dp(10),0,dp(10));
        btnHome.setOnClickListener(v -> goHome());
        root.addView(btnHome, cardLp(dp(6)));

        return scroll;
    }

    // ── Camera workout launcher ───────────────────────────────────────────
    private void launchCameraWorkout() {
        // The camera screen returns its count as the int extra reps, which onActivityResult reads.
        Intent i = new Intent(this, CameraWorkoutActivity.class);
        i.putExtra("exercise",    currentExercise);
        i.putExtra("variation",   currentVariation);
        i.putExtra("mult",        currentMult);
        i.putExtra("weight",      currentWeight);
        i.putExtra("required",    challengeRequired);
        startActivityForResult(i, REQ_CAMERA_WORKOUT);
    }

    // ── Setup variations spinner ──────────────────────────────────────────
    private void setupVariations() {
        Object[][] vars = getVariations();
        String[] names = new String[vars.length];
        // Labels append the multiplier, e.g. Wide Push Ups (1.3×); a Float of 1.0f prints as 1.0.
        for (int i = 0; i < vars.length; i++) names[i] = vars[i][0] + " (" + vars[i][1] + "×)";
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter brings a new position list. The fields below are therefore reset to entry
        // 0, keeping them in step with what the spinner shows before any selection event arrives.
        spinnerVariation.setAdapter(adapter);
        currentMult      = ((Number)vars[0][1]).floatValue();
        currentVariation = (String)vars[0][0];
    }

    private Object[][] getVariations() {
        // Any key other than squats or situps, including pushups, falls to the push-up table.
        switch (currentExercise) {
            case "squats": return VARIATIONS_SQUATS;
            case "situps": return VARIATIONS_SITUPS;
            default:       return VARIATIONS_PUSHUPS;
        }
    }

    // ── State update methods ──────────────────────────────────────────────
    private void changeReps(int delta) {
        // Clamps to 1..300: 295 + 10 gives 300 and 5 - 10 gives 1, so changeReps never lets the
        // count drop below 1.
        currentReps = Math.max(1, Math.min(currentReps + delta, 300));
        tvReps.setText(String.valueOf(currentReps));
        updateReward(); updateChallenge();
    }

    private void updateReward() {
        // Each kilogram adds 2 percent: +20 kg gives 1.4, +50 kg gives 2.0, and bodyweight stays
        // at 1.
        float weightMult = currentWeight > 0 ? (1f + currentWeight * 0.02f) : 1f;
        // Each streak day adds 5 percent, capped at 50 percent: a streak of 4 gives 1.2, and a
        // streak of 10 or more gives 1.5.
        float streakMult = 1f + Math.min(state.streak * 0.05f, 0.5f);
        // Example with a base of 3 seconds per rep: 20 Wide Push Ups (1.3) at +20 kg (1.4) on a
        // streak of 4 (1.2) is 20*3*1.3*1.4*1.2 = 131.04, which rounds to 131 seconds. The double
        // product makes Math.round return a long. This figure is only displayed; logAndUnlock
        // reports what logWorkout returns.
        long reward = Math.round((double) currentReps * state.settings.baseSecondsPerRep * currentMult * weightMult * streakMult);
        tvReward.setText(AppState.formatTime(reward));
        // The log button's label and color track whether the count meets the challenge; its click
        // handler is the same either way.
        if (currentReps >= challengeRequired) {
            btnLog.setText("🔓  Challenge Done! Unlock " + (appName != null ? appName : "this app"));
            btnLog.setBackgroundColor(Color.parseColor("#10B981"));
        } else {
            btnLog.setText("💪  Log Workout & Unlock App");
            btnLog.setBackgroundColor(Color.parseColor("#8B5CF6"));
        }
    }

    private void updateChallenge() {
        tvChallengeLabel.setText("CHALLENGE — " + challengeRequired + " REPS TO UNLOCK");
        // The numerator is capped, so the text never shows more than the required count, e.g. 60
        // reps shows 50 / 50.
        tvChallengeProg.setText(Math.min(currentReps, challengeRequired) + " / " + challengeRequired);
        // Percentage in float, truncated, then capped: 20 of 50 gives 40, and 60 of 50 gives 120,
        // capped to 100. A required count of zero gives an infinite quotient, which casts to
        // Integer.MAX_VALUE and is also capped at 100.
        int pct = Math.min((int)(currentReps * 100f / challengeRequired), 100);
        progressChallenge.setProgress(pct);
    }

    private void updateTimeBank() {
        // Refreshes state through load before reading the bank, so the label and the button below
        // use the same value.
        state.load();
        tvTimeBank.setText("⏱ " + AppState.formatTime(state.screenTimeSeconds));
        // Enabled at 300 seconds or more, the amount spendTime deducts; otherwise the button is
        // dimmed to 40 percent alpha.
        btnSpend.setEnabled(state.screenTimeSeconds >= 300);
        btnSpend.setAlpha(state.screenTimeSeconds >= 300 ? 1f : 0.4f);
    }

    private void updateWeightButtons(int selected) {
        // Matches child index to WEIGHTS index. This holds because buildUI added exactly one
        // button per weight, in order, and nothing else to this row.
        for (int i = 0; i < weightRow.getChildCount(); i++) {
            View v = weightRow.getChildAt(i);
            if (v instanceof Button) {
                Button b = (Button)v;
                if (WEIGHTS[i] == selected) {
                    b.setBackgroundColor(Color.parseColor("#1E4A6B"));
                    b.setTextColor(Color.parseColor("#22D3EE"));
                } else {
                    b.setBackgroundColor(Color.parseColor("#1A1A2E"));
                    b.setTextColor(Color.parseColor("#94A3B8"));
                }
            }
        }
    }

    private void logAndUnlock() {
        // Records whatever the fields hold, whether or not the challenge count was met. The earned
        // seconds shown come from logWorkout, not from the estimate in updateReward.
        long earned = state.logWorkout(currentExercise, currentReps, currentMult, currentWeight, currentVariation);
        vibrate();
        Toast.makeText(this,
            "💪 +" + currentReps + " reps! +" + AppState.formatTime(earned) + " earned!",
            Toast.LENGTH_LONG).show();
        // After the bank changes, this starts AppMonitorService with the UPDATE_NOTIF action and
        // then closes this screen.
        Intent refresh = new Intent(this, AppMonitorService.class);
        refresh.setAction("UPDATE_NOTIF"); startService(refresh);
        finish();
    }

    private void spendTime() {
        // Checks the in-memory bank last read by updateTimeBank. The button's disabled state
        // covers the same rule, and this guard repeats it at tap time.
        if (state.screenTimeSeconds < 300) { Toast.makeText(this, "❌ Need 5+ minutes banked!", Toast.LENGTH_SHORT).show(); return; }
        state.deductTime(300);
        Toast.makeText(this, "✅ 5 minutes spent — enjoy " + (appName != null ? appName : "this app") + "!", Toast.LENGTH_LONG).show();
        finish();
    }

    private void goHome() {
        // Sends the user to the launcher and closes this screen without logging or spending
        // anything.
        Intent h = new Intent(Intent.ACTION_MAIN); h.addCategory(Intent.CATEGORY_HOME);
        h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(h); finish();
    }

    private void vibrate() {
        // One 200 ms pulse at default amplitude. Any exception is swallowed, so a missing or
        // failing vibrator cannot interrupt the log flow that follows.
        try { Vibrator v=(Vibrator)getSystemService(VIBRATOR_SERVICE);
            if(v!=null) v.vibrate(VibrationEffect.createOneShot(200,VibrationEffect.DEFAULT_AMPLITUDE)); }
        catch(Exception ignored){}
    }

    private LinearLayout makeCard(String color) {
        // A vertical layout with a flat background color; callers change orientation or padding
        // where a card needs it.
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(Color.parseColor(color)); return c;
    }
    /**
     * The Runnable is wrapped in a click listener. The returned button already carries
     * wrap-content params with 2 dp side margins.
     */
    private Button repButton(String label, Runnable r) {
        Button b=new Button(this); b.setText(label); b.setTextSize(13);
        b.setTextColor(Color.WHITE); b.setBackgroundColor(Color.parseColor("#252545"));
        b.setPadding(dp(8),dp(6),dp(8),dp(6)); b.setOnClickListener(v->r.run());
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(2),0,dp(2),0); b.setLayoutParams(lp); return b;
    }
    /**
     * A small bold all-caps label with 0.1 em letter spacing, placed above each selector.
     */
    private TextView sectionLabel(String txt) {
        TextView tv=new TextView(this); tv.setText(txt); tv.setTextColor(Color.parseColor("#94A3B8"));
        tv.setTextSize(11); tv.setTypeface(null,Typeface.BOLD); tv.setAllCaps(true);
        tv.setLetterSpacing(0.1f); return tv;
    }
    private LinearLayout.LayoutParams fullWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * cardLp and topMarginLp both build full-width, wrap-height params with the given top margin
     * in pixels, so callers pass dp() values.
     */
    private LinearLayout.LayoutParams cardLp(int top) {
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin=top; return lp;
    }
    private LinearLayout.LayoutParams topMarginLp(int top) {
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin=top; return lp;
    }
    /**
     * Converts dp to pixels by screen density and rounds; at density 2.75, dp(16) is 44 px.
     */
    private int dp(int v) { return Math.round(v*getResources().getDisplayMetrics().density); }
}

package com.alrero.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds an activity's views the way a user sees them: by their text. */
final class TestViews {
    static List<View> all(View v) {
        List<View> views = new ArrayList<>();
        views.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return views;
    }

    static List<String> texts(Activity a) {
        List<String> texts = new ArrayList<>();
        for (View v : all(a.getWindow().getDecorView())) {
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /** The first TextView (buttons and switches included) whose text contains the given text. */
    static TextView find(Activity a, String text) {
        for (View v : all(a.getWindow().getDecorView())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        }
        throw new AssertionError("no view shows " + text);
    }

    static void click(Activity a, String text) { find(a, text).performClick(); }
}

package com.meltavik.sim;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helper: finds views by their text and clicks them, as a user would. */
final class Ui {
    private Ui() {}

    /** The first TextView under root whose text contains s, or null. */
    static TextView find(View root, String s) { return find(root, s, false); }

    private static TextView find(View root, String s, boolean exact) {
        if (root instanceof TextView) {
            String t = ((TextView) root).getText().toString();
            if (exact ? t.equals(s) : t.contains(s)) return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), s, exact);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the TextView whose whole text is s. */
    static void click(View root, String s) {
        TextView t = find(root, s, true);
        if (t == null) throw new AssertionError("no view with text " + s);
        t.performClick();
    }
}

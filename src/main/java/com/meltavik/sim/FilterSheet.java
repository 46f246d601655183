package com.meltavik.sim;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** 底部选择弹窗：筛选维度首行「不限」回调 -1；排序只列自身选项。点一行即回调并关闭。 */
public final class FilterSheet {

    public interface OnPick { void pick(int p); }

    private FilterSheet() {}

    public static void show(Activity a, String title, String sub, List<String> options, int checkedIndex, final OnPick cb) {
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float den = a.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * den);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xFFFFFFFF);
        box.setPadding(pad, pad, pad, pad);
        TextView t = new TextView(a);
        t.setText(title);
        t.setTextSize(16);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(a.getResources().getColor(R.color.ink));
        box.addView(t);
        TextView s = new TextView(a);
        s.setText(sub);
        s.setTextSize(12);
        s.setTextColor(a.getResources().getColor(R.color.ink3));
        s.setPadding(0, Math.round(4 * den), 0, Math.round(8 * den));
        box.addView(s);
        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        // 排序没有「不限」：默认排序本身就是第 0 项
        if (title == null || !title.contains("排序")) addRow(a, d, rows, "不限", -1, checkedIndex == -1, cb);
        for (int i = 0; i < options.size(); i++) addRow(a, d, rows, options.get(i), i, i == checkedIndex, cb);
        ScrollView sv = new ScrollView(a);
        sv.addView(rows);
        box.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(Math.round(56 * den) * (options.size() + 1), a.getResources().getDisplayMetrics().heightPixels / 2)));
        d.setContentView(box);
        Window w = d.getWindow();
        if (w != null) {
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
        box.startAnimation(AnimationUtils.loadAnimation(a, R.anim.sheet_up));
    }

    private static void addRow(Activity a, final Dialog d, LinearLayout rows, String text, final int p,
                               boolean checked, final OnPick cb) {
        TextView row = new TextView(a);
        row.setText(checked ? "✓ " + text : text);
        row.setTextSize(15);
        row.setTextColor(checked ? a.getResources().getColor(R.color.brand) : a.getResources().getColor(R.color.ink));
        if (checked) row.setTypeface(null, Typeface.BOLD);
        int v = Math.round(14 * a.getResources().getDisplayMetrics().density);
        row.setPadding(0, v, 0, v);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                d.dismiss();
                cb.pick(p);
            }
        });
        rows.addView(row);
    }
}

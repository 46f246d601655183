package com.meltavik.sim;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** 小加载框：show 显示带文字的转圈，dismiss 关闭（未显示时调用也安全） */
public class LoadingPopup {
    private Dialog dialog;

    public void show(Activity a, String text) {
        dismiss();
        if (a == null || a.isFinishing()) return;
        int pad = Math.round(16 * a.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(android.view.Gravity.CENTER_VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundResource(R.drawable.bg_card);
        box.addView(new ProgressBar(a));
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextColor(a.getResources().getColor(R.color.ink));
        tv.setPadding(pad, 0, 0, 0);
        box.addView(tv);
        dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try { dialog.dismiss(); } catch (Exception ignored) {}
        }
        dialog = null;
    }
}

/*
 * Shows the orders stored by OrderTrack as cards, each with a status badge, a four-cell progress
 * bar, recent history and a delete action, plus a button that toggles the notification switch.
 * onCreate builds a fixed scroll layout, asks OrderTrack for one poll round and renders the stored
 * list straight away. The poll's replies arrive asynchronously and are saved, but this page shows
 * them only on a later render, which onResume and each delete trigger. The views under box are
 * rebuilt from storage on every render.
 */
package com.meltavik.sim;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 「办理进度」页：列出跟踪中的订单、当前进度、变化历史；一键开关提醒通知。
 */
public class OrderTrackActivity extends BaseActivity {

    /**
     * Holds only the order cards, or the empty message, and is cleared on every render.
     */
    private LinearLayout box;
    private TextView tvNotify;
    /**
     * A fixed month-day hour:minute pattern, used only on the main thread.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before OrderTrack.poll, so it comes before any request this page starts.
        Net.initSsl(this);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.parseColor("#F6F7FB"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(14);
        root.setPadding(pad, pad, pad, pad);

        TextView tvT = new TextView(this);
        tvT.setText("办理进度");
        tvT.setTextSize(20);
        tvT.setTypeface(null, Typeface.BOLD);
        tvT.setTextColor(Color.parseColor("#1C1D29"));
        root.addView(tvT);

        TextView tvHint = new TextView(this);
        tvHint.setText("提交后自动跟踪，状态一变就提醒你");
        tvHint.setTextSize(12.5f);
        tvHint.setTextColor(Color.parseColor("#8B8EA3"));
        tvHint.setPadding(0, dp(4), 0, dp(12));
        root.addView(tvHint);

        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        root.addView(box);

        // 通知开关
        tvNotify = new TextView(this);
        tvNotify.setGravity(Gravity.CENTER);
        tvNotify.setPadding(dp(14), dp(10), dp(14), dp(10));
        tvNotify.setTextSize(13.5f);
        tvNotify.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        plp.topMargin = dp(14);
        tvNotify.setLayoutParams(plp);
        tvNotify.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reads the stored value rather than the button's look, so the toggle always flips
                // the real setting.
                boolean next = !OrderTrack.notifyEnabled(OrderTrackActivity.this);
                OrderTrack.setNotify(OrderTrackActivity.this, next);
                // The repaint already sees the new value because setNotify commits synchronously.
                paintNotify();
                Toast.makeText(OrderTrackActivity.this,
                        next ? "已开启系统通知提醒" : "已关闭系统通知提醒",
                        Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(tvNotify);

        sv.addView(root);
        setContentView(sv);

        // 进来先刷一次最新状态
        OrderTrack.poll(this);
        // Runs right after poll returns and before any reply arrives, so it shows the stored
        // state; changes from this round appear on a later render.
        render();
        paintNotify();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so the list is built twice on first open.
        render();
    }

    private void paintNotify() {
        boolean on = OrderTrack.notifyEnabled(this);
        tvNotify.setText(on ? "已开启系统通知" : "开启系统通知提醒");
        tvNotify.setBackgroundColor(Color.parseColor(on ? "#EFEAFF" : "#FFFFFF"));
        tvNotify.setTextColor(Color.parseColor(on ? "#4B3FD1" : "#5B5E72"));
    }

    private void render() {
        box.removeAllViews();
        List<OrderTrack.Item> list = OrderTrack.all(this);
        // An empty list shows a single hint instead of cards.
        if (list.isEmpty()) {
            TextView e = new TextView(this);
            e.setText("还没有提交过订单\n下单后会自动出现在这里");
            e.setGravity(Gravity.CENTER);
            e.setTextSize(13.5f);
            e.setTextColor(Color.parseColor("#9A9CB0"));
            e.setPadding(0, dp(30), 0, dp(30));
            box.addView(e);
            return;
        }
        // Cards follow the stored order, newest first.
        for (OrderTrack.Item it : list) box.addView(card(it));
    }

    private View card(final OrderTrack.Item it) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(dp(14), dp(14), dp(14), dp(12));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.bottomMargin = dp(12);
        card.setLayoutParams(clp);

        // 头：商品 + 状态
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView tvG = new TextView(this);
        tvG.setText(it.goods);
        tvG.setTextSize(14);
        tvG.setTypeface(null, Typeface.BOLD);
        tvG.setTextColor(Color.parseColor("#1C1D29"));
        // Zero width with weight 1 lets the goods name take the spare width and keeps the badge at
        // the right edge.
        tvG.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        head.addView(tvG);

        TextView tvS = new TextView(this);
        tvS.setText(it.statusText);
        tvS.setTextSize(11.5f);
        tvS.setTypeface(null, Typeface.BOLD);
        tvS.setPadding(dp(9), dp(4), dp(9), dp(4));
        // fail is checked before done because a failed item is also done.
        if (it.fail) {
            tvS.setBackgroundColor(Color.parseColor("#FDECEA"));
            tvS.setTextColor(Color.parseColor("#C0392B"));
        } else if (it.done) {
            tvS.setBackgroundColor(Color.parseColor("#E5F8EE"));
            tvS.setTextColor(Color.parseColor("#0E8A55"));
        } else {
            tvS.setBackgroundColor(Color.parseColor("#EFEAFF"));
            tvS.setTextColor(Color.parseColor("#4B3FD1"));
        }
        head.addView(tvS);
        card.addView(head);

        TextView tvSn = new TextView(this);
        tvSn.setText("订单号 " + it.sn + "　下单 " + fmt.format(new Date(it.t)));
        tvSn.setTextSize(11.5f);
        tvSn.setTextColor(Color.parseColor("#8B8EA3"));
        tvSn.setPadding(0, dp(4), 0, 0);
        card.addView(tvSn);

        // 进度步骤条
        LinearLayout steps = new LinearLayout(this);
        steps.setOrientation(LinearLayout.HORIZONTAL);
        steps.setPadding(0, dp(14), 0, dp(6));
        // A failed item uses -1, so no cell counts as reached.
        int cur = it.fail ? -1 : it.step;
        for (int i = 0; i < OrderTrack.STEPS.length; i++) {
            TextView dt = new TextView(this);
            // For a live item at step 2, cells 0 to 2 are highlighted and cell 3 is not.
            boolean reached = !it.fail && i <= cur;
            // With cur at -1, only i == 0 matches, so the first cell reads 异常 and the rest stay
            // grey.
            boolean failStop = it.fail && i == cur + 1; // 异常时在首格标出
            dt.setText(failStop ? "异常" : OrderTrack.STEPS[i]);
            dt.setTextSize(11.5f);
            dt.setGravity(Gravity.CENTER);
            dt.setPadding(dp(2), dp(4), dp(2), dp(4));
            dt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (failStop) {
                dt.setBackgroundColor(Color.parseColor("#FDECEA"));
                dt.setTextColor(Color.parseColor("#C0392B"));
            } else if (reached) {
                dt.setBackgroundColor(Color.parseColor("#EFEAFF"));
                dt.setTextColor(Color.parseColor("#4B3FD1"));
                dt.setTypeface(null, Typeface.BOLD);
            } else {
                dt.setTextColor(Color.parseColor("#A8AAB8"));
            }
            steps.addView(dt);
        }
        card.addView(steps);

        // 最近变化记录（最多显示最近 6 条）
        if (it.history != null && !it.history.isEmpty()) {
            LinearLayout hl = new LinearLayout(this);
            hl.setOrientation(LinearLayout.VERTICAL);
            hl.setPadding(0, dp(6), 0, 0);
            // With 9 entries, start is 6 and the loop runs i from 8 down to 3, listing the six
            // newest entries, newest first.
            int start = Math.min(it.history.size(), 6);
            for (int i = it.history.size() - 1; i >= it.history.size() - start; i--) {
                TextView h = new TextView(this);
                h.setText("· " + it.history.get(i));
                h.setTextSize(11.5f);
                h.setTextColor(Color.parseColor("#5B5E72"));
                hl.addView(h);
            }
            card.addView(hl);
        }

        // 删除按钮
        TextView del = new TextView(this);
        del.setText("删除这条记录");
        del.setTextSize(12);
        del.setGravity(Gravity.CENTER);
        del.setTextColor(Color.parseColor("#A2A4B8"));
        del.setPadding(0, dp(10), 0, dp(2));
        del.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Removes every stored entry with this number, then rebuilds all cards from
                // storage.
                OrderTrack.remove(OrderTrackActivity.this, it.sn);
                render();
            }
        });
        card.addView(del);
        return card;
    }

    private int dp(int v) {
        // Converts dp to pixels; at density 2.75, dp(14) gives 38.5, which rounds to 39.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

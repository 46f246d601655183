/*
 * Keeps a capped list of tracked orders as a JSON array in private preferences, polls the
 * order-list API for unfinished ones, maps each returned status string to a progress step, and
 * raises a notification when an item changes. add() records an order and calls start(), which
 * posts a self-repeating main-thread task that runs poll() every 30 seconds. poll() calls
 * queryOne() for each eligible item, and each callback picks the matching record and hands its
 * status text to applyStatus(), which reloads, updates and saves the list. Every read and write
 * goes through all() and save(), so the stored JSON is the shared state, besides the loop flag and
 * handler.
 */
package com.meltavik.sim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单进度跟踪 + 变化提醒。
 * 后台轮询每个未完结订单的最新状态，变化（进入下一阶段/失败）时发出系统通知。
 */
public final class OrderTrack {

    /**
     * One preferences file holds both the tracked list and the notification switch, under the two
     * keys below.
     */
    private static final String PREFS = "sim_track";
    private static final String KEY_LIST = "list";
    private static final String KEY_NOTIFY = "notify";
    /**
     * The same id is used to create the channel and to tag each notification, so the two must stay
     * equal.
     */
    private static final String CHANNEL_ID = "order_track";
    // 轮询间隔（毫秒）：30 秒
    private static final long PERIOD = 30 * 1000;

    // 进度阶段（成功链路上的节点）
    public static final String[] STEPS = new String[]{"已提交", "审核中", "已发货", "已完成"};

    private OrderTrack() {}

    private static android.content.SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 通知开关（默认关） */
    public static boolean notifyEnabled(Context c) {
        // Any failure while reading is reported as off, the same as the default.
        try { return sp(c).getBoolean(KEY_NOTIFY, false); } catch (Exception e) { return false; }
    }

    public static void setNotify(Context c, boolean v) {
        // commit() writes synchronously, so a notifyEnabled() call right after this one already
        // sees the new value.
        try { sp(c).edit().putBoolean(KEY_NOTIFY, v).commit(); } catch (Exception ignored) {}
    }

    /** 一条订单跟踪项 */
    public static final class Item {
        public String sn = "";
        public String mobile = "";
        public String goods = "";
        public long t = 0;
        /**
         * Index into STEPS, from 0 to 3; applyStatus only sets 1 to 3, or keeps the old value on
         * failure.
         */
        public int step = 0;            // 当前到第几步
        public String statusText = "已提交";
        public boolean done = false;    // 完结（完成/失败）后不再轮询
        /**
         * Set only together with done, so a failed item is also finished.
         */
        public boolean fail = false;
        /**
         * Gains one entry per recorded status change.
         */
        public List<String> history = new ArrayList<String>();
    }

    // ---------- 列表持久化 ----------

    public static List<Item> all(Context c) {
        // Builds fresh Item objects on every call, so callers work on copies and edits last only
        // through save().
        List<Item> out = new ArrayList<Item>();
        // A parse error partway through keeps the items already read and returns them.
        try {
            String raw = sp(c).getString(KEY_LIST, "[]");
            // An empty stored string is parsed as an empty array.
            if (raw == null || raw.length() == 0) raw = "[]";
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.sn = o.optString("sn", "");
                it.mobile = o.optString("mobile", "");
                it.goods = o.optString("goods", "手机流量卡");
                // A missing timestamp falls back to the time of this read.
                it.t = o.optLong("t", System.currentTimeMillis());
                it.step = o.optInt("step", 0);
                it.statusText = o.optString("st", STEPS[0]);
                it.done = o.optBoolean("done", false);
                it.fail = o.optBoolean("fail", false);
                JSONArray hs = o.optJSONArray("h");
                if (hs != null) {
                    for (int j = 0; j < hs.length(); j++) it.history.add(hs.optString(j, ""));
                }
                out.add(it);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * The short keys "st" and "h" must match the ones all() reads.
     */
    public static void save(Context c, List<Item> list) {
        try {
            JSONArray a = new JSONArray();
            for (Item it : list) {
                JSONObject o = new JSONObject();
                o.put("sn", it.sn);
                o.put("mobile", it.mobile);
                o.put("goods", it.goods);
                o.put("t", it.t);
                o.put("step", it.step);
                o.put("st", it.statusText);
                o.put("done", it.done);
                o.put("fail", it.fail);
                JSONArray hs = new JSONArray();
                for (String s : it.history) hs.put(s);
                o.put("h", hs);
                a.put(o);
            }
            // Writing the whole array replaces the stored list, so any item not passed in is
            // dropped; an exception while building leaves the stored value as it was.
            sp(c).edit().putString(KEY_LIST, a.toString()).commit();
        } catch (Exception ignored) {}
    }

    /** 登记一笔新订单，加入跟踪列表并启动轮询 */
    public static void add(Context c, String sn, String mobile, String goods) {
        try {
            List<Item> list = all(c);
            // 去重
            for (int i = 0; i < list.size(); i++) {
                // Only the first match is removed, so re-adding an order moves it to the front
                // with its progress reset.
                if (list.get(i).sn != null && list.get(i).sn.equals(sn)) { list.remove(i); break; }
            }
            Item it = new Item();
            it.sn = sn == null ? "" : sn;
            it.mobile = mobile == null ? "" : mobile;
            it.goods = goods == null ? "手机流量卡" : goods;
            it.t = System.currentTimeMillis();
            it.step = 0;
            it.statusText = STEPS[0];
            it.history.add("订单已提交，等待运营商接单");
            // Newest first; the page renders in this order.
            list.add(0, it);
            // With 21 items after the insert, indexes 0 to 19 are kept and the oldest one at the
            // end is dropped.
            List<Item> capped = list.subList(0, Math.min(list.size(), 20)); // 最多留 20 条
            save(c, capped);
            AppLog.i("Track", "登记订单跟踪 " + it.sn);
            // Does nothing if the loop is already running.
            start(c);
        } catch (Exception ignored) {}
    }

    public static void remove(Context c, String sn) {
        List<Item> list = all(c);
        List<Item> next = new ArrayList<Item>();
        // Drops every entry with that number; a null sn matches none, so the list is saved
        // unchanged.
        for (Item it : list) if (!it.sn.equals(sn)) next.add(it);
        save(c, next);
    }

    /** 仍在跟踪中的订单数 */
    public static int pendingCount(Context c) {
        int n = 0;
        for (Item it : all(c)) if (!it.done) n++;
        return n;
    }

    // ---------- 轮询 ----------

    private static Handler sHandler;
    private static boolean sRunning = false;

    public static void start(final Context c) {
        // The static flag keeps a single polling loop per process. Nothing clears it,
        // so the loop repeats for the life of the process.
        if (sRunning) return;
        sRunning = true;
        // The runnable keeps the application context instead of the passed one, which may be an
        // activity.
        final Context app = c.getApplicationContext();
        // The main looper means every poll, and every list read and write it triggers, runs on the
        // main thread.
        if (sHandler == null) sHandler = new Handler(Looper.getMainLooper());
        sHandler.post(new Runnable() {
            @Override public void run() {
                // Exceptions from one round are swallowed, so the rescheduling on the next line
                // still happens.
                try { poll(app); } catch (Exception ignored) {}
                // Rescheduling from inside run() makes the task repeat: it runs once at once, then
                // every PERIOD.
                sHandler.postDelayed(this, PERIOD);
            }
        });
    }

    /**
     * 轮询一轮：按订单号匹配未完结的跟踪项，更新进度。
     */
    public static void poll(final Context c) {
        final List<Item> list = all(c);
        if (list.isEmpty()) return;
        boolean any = false;
        for (Item it : list) {
            // Only items with a mobile of at least 11 characters are queried; shorter ones are
            // never updated here and never finish.
            if (!it.done && it.mobile.length() >= 11) { any = true; break; }
        }
        if (!any) return;
        // 简单实现：对每个未完成的跟踪项按手机号拉一次订单列表，找到同单号更新状态
        for (final Item it : list) {
            if (it.done || it.mobile.length() < 11) continue;
            // One request is sent per item, even when several items share a mobile; each callback
            // updates only its own order number.
            queryOne(c, it.sn, it.mobile);
        }
    }

    /** 按订单号在列表里找，更新状态。*/
    private static void queryOne(final Context c, final String sn, String mobile) {
        // err() does nothing, so a failed request is simply retried on the next round.
        new Api(c).listOrder(mobile, new Net.Cb() {
            @Override
            public void ok(String resp) {
                try {
                    // The array is taken from the first of "items", "list" or "records" found
                    // inside the data object.
                    String data = Net.get(resp, "data");
                    JSONArray arr = null;
                    if (data != null) {
                        JSONObject o = new JSONObject(data);
                        arr = o.optJSONArray("items");
                        if (arr == null) arr = o.optJSONArray("list");
                        if (arr == null) arr = o.optJSONArray("records");
                    }
                    if (arr == null) return;
                    JSONObject found = null;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o == null) continue;
                        // The record's number comes from the first non-empty field among order_sn,
                        // out_order_sn and order_id.
                        String serial = o.optString("order_sn", "");
                        if (serial.length() == 0) serial = o.optString("out_order_sn", "");
                        if (serial.length() == 0) serial = o.optString("order_id", "");
                        // Matches on equality or on either number containing the other; for
                        // example, stored "A123" matches a returned "XA1234".
                        if (sn.length() > 0 && serial.length() > 0
                                && (serial.equals(sn) || serial.indexOf(sn) >= 0 || sn.indexOf(serial) >= 0)) {
                            found = o; break;
                        }
                    }
                    // An item stored with an empty number takes the first record in the reply.
                    if (found == null && sn.length() == 0 && arr.length() > 0) found = arr.optJSONObject(0);
                    if (found == null) return;
                    String statusRaw = found.optString("status", "");
                    if (statusRaw.length() == 0) statusRaw = found.optString("order_status", "");
                    if (statusRaw.length() == 0) statusRaw = found.optString("state", "");
                    // applyStatus reloads the list because this callback arrives later, and other
                    // callbacks may have saved in the meantime.
                    applyStatus(c, sn, statusRaw);
                } catch (Exception ignored) {}
            }
            @Override public void err(String msg) {}
        });
    }

    /**
     * 把接口返回的状态字段映射到跟踪进度。
     * 按"关键字"粗判：取消/失败 → fail；完成/已激活/已完成 → 第3步；已发货 → 第2步；其他 → 第1步。
     */
    private static void applyStatus(Context c, String sn, String statusRaw) {
        List<Item> list = all(c);
        boolean changed = false;
        for (Item it : list) {
            // Exact equality here, unlike the containment match in queryOne.
            if (!it.sn.equals(sn)) continue;
            String s = statusRaw == null ? "" : statusRaw.trim();
            int newStep = 1;
            boolean newFail = false;
            // Failure words are checked first, so a text such as 激活失败 marks a failure even though
            // it also names activation.
            if (s.indexOf("失败") >= 0 || s.indexOf("取消") >= 0 || s.indexOf("关闭") >= 0
                    || s.indexOf("拒绝") >= 0 || s.indexOf("驳回") >= 0 || s.indexOf("异常") >= 0) {
                // The step stays where it was, so the page still knows how far the order got.
                newFail = true; newStep = it.step; // 停在失败
            } else if ((s.indexOf("已激活") >= 0 || s.indexOf("已完成") >= 0 || s.indexOf("已开通") >= 0
                    || s.indexOf("完成") >= 0 || s.indexOf("成功") >= 0)
                    // 「未完成」「下单成功」「提交成功」还在前面的阶段
                    && s.indexOf("未") < 0 && s.indexOf("下单") < 0 && s.indexOf("提交") < 0) {
                // For example, 已完成 gives step 3 and done; 下单成功 contains 成功 but also 下单, so it
                // falls through and ends at step 1.
                newStep = 3;
            } else if (s.indexOf("已发货") >= 0 || s.indexOf("配送") >= 0 || s.indexOf("运输") >= 0
                    || s.indexOf("已寄") >= 0 || s.indexOf("快递") >= 0 || s.indexOf("待发货") >= 0
                    || s.indexOf("审核通过") >= 0 || s.indexOf("待激活") >= 0) {
                // For example, 待激活 or 审核通过 gives step 2, the same as an actual shipment.
                newStep = 2;
            } else {
                // An empty status also lands here, so a matched record without status moves a new
                // item from step 0 to 1.
                newStep = 1; // 审核中 / 已提交
            }
            // The raw status is shown when present; only an empty one falls back, for example to
            // STEPS[1] 审核中 when not failed.
            String text = (s.length() > 0) ? s : (newFail ? "订单异常" : STEPS[newStep]);
            // An identical step, failure flag and shown text means nothing is written and no
            // notification is sent.
            if (newFail == it.fail && newStep == it.step && text.equals(it.statusText)) return;
            it.step = newStep;
            it.fail = newFail;
            it.statusText = text;
            it.history.add((newFail ? "订单异常：" : "状态更新：") + it.statusText);
            // Setting done takes the item out of every later poll round.
            if (newStep >= 3 || newFail) it.done = true;
            changed = true;
            notifyChange(c, it);
            // Only the first item with this number is updated.
            break;
        }
        // Storage is written only after a change.
        if (changed) save(c, list);
    }

    private static void notifyChange(Context c, Item it) {
        try {
            // The message is logged even when notifications are off.
            String msg = "「" + it.goods + "」" + (it.fail ? "订单异常：" : "进度更新：") + it.statusText;
            AppLog.i("Track", msg);
            if (!notifyEnabled(c)) return;
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Creating a channel that already exists only refreshes its name and description, so
            // doing it on every notification adds no duplicates.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "办卡进度", NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("订单审核、发货、激活等进度变化提醒");
                nm.createNotificationChannel(ch);
            }
            Intent intent = new Intent(c, OrderTrackActivity.class);
            // The request code and intent are fixed, so all notifications share one PendingIntent;
            // from API 31 a mutability flag is required.
            PendingIntent pi = PendingIntent.getActivity(c, 1001, intent,
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            // The app's own icon is used as the small icon.
            int icon = c.getApplicationInfo().icon;
            Notification.Builder b = new Notification.Builder(c)
                    .setContentTitle("办卡进度更新")
                    .setContentText(msg)
                    .setSmallIcon(icon)
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= 26) b.setChannelId(CHANNEL_ID);
            // The id is derived from the order number, so each order has its own notification slot
            // and a later change replaces the earlier one.
            nm.notify(("zz" + it.sn).hashCode(), b.build());
        } catch (Exception ignored) {}
    }
}

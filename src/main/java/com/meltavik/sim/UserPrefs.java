/*
 * Stores a default phone number and a share domain in one private SharedPreferences file, and
 * limits phone changes to three per calendar day. The daily limit is tracked as a date string plus
 * a counter. When the stored date is not today, both the remaining-count query and the setter
 * treat the counter as zero, so no separate reset write is needed. Only setDefaultPhone writes the
 * phone, day and counter, and it writes all three in a single edit.
 */
package com.meltavik.sim;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserPrefs {
    private static final String PREF = "sim_user_pref";
    private static final String KEY_PHONE = "default_phone";
    private static final String KEY_CHANGES = "phone_change_count";
    private static final String KEY_DAY = "phone_change_day";
    /**
     * Used both as the value reported on a new day and as the cap checked before each write.
     */
    private static final int MAX_PER_DAY = 3;

    public static String getDefaultPhone(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A missing key yields the empty string, which isValidPhone rejects, so hasValidPhone is
        // false until a phone is set.
        String v = sp.getString(KEY_PHONE, "");
        return v == null ? "" : v;
    }

    public static int remainingChangesToday(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String today = today();
        if (!today.equals(sp.getString(KEY_DAY, ""))) return MAX_PER_DAY; // new day → full
        // Math.max clamps the result to zero if the stored count is above the limit.
        return Math.max(0, MAX_PER_DAY - sp.getInt(KEY_CHANGES, 0));
    }

    public static boolean canChange(Context c) { return remainingChangesToday(c) > 0; }

    /**
     * The pattern needs exactly 11 digits, starting with 1 and then 3 to 9. For example
     * 13800000000 passes, while 12800000000, a leading +86 or any spaces fail.
     */
    public static boolean isValidPhone(String p) { return p != null && p.matches("^1[3-9]\\d{9}$"); }

    public static boolean hasValidPhone(Context c) { return isValidPhone(getDefaultPhone(c)); }

    /** 0=成功 1=格式错误 2=今日已用完3次 */
    public static int setDefaultPhone(Context c, String phone) {
        if (!isValidPhone(phone)) return 1;
        SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String today = today();
        // If the stored day was yesterday with count 3, used becomes 0, and this write stores
        // count 1 with today's date.
        int used = today.equals(sp.getString(KEY_DAY, "")) ? sp.getInt(KEY_CHANGES, 0) : 0;
        // After three successful calls today the stored count is 3, so a fourth call returns 2 and
        // changes nothing.
        if (used >= MAX_PER_DAY) return 2;
        // Saving the same number again still uses one change. apply updates the in-memory prefs at
        // once and writes to disk asynchronously.
        sp.edit().putString(KEY_PHONE, phone).putString(KEY_DAY, today)
                .putInt(KEY_CHANGES, used + 1).apply();
        return 0;
    }

    private static String today() {
        // Formats in the device's default time zone, so the day, and with it the counter, rolls
        // over at local midnight.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    // ── 分享专属域名（未设置时为空串）──
    private static final String KEY_SHARE_DOMAIN = "share_domain";
    public static String getShareDomain(Context c) {
        // The stored value comes back unchanged, with the empty string meaning unset.
        String v = c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_SHARE_DOMAIN, "");
        return v == null ? "" : v;
    }
    // null 存为空串
    public static void setShareDomain(Context c, String domain) {
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString(KEY_SHARE_DOMAIN, domain == null ? "" : domain).apply();
    }
}

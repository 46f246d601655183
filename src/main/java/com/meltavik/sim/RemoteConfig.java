/*
 * Keeps theme colours and a slogan in static fields, read through the getters and starting from
 * built-in defaults. refresh first overlays any values cached in SharedPreferences, then fetches
 * version.json from each candidate base address in turn. Each successful response is applied and
 * cached at once, and a failure just moves on to the next address. The chain advances only from
 * within the Net callbacks.
 */
package com.meltavik.sim;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

// 远程主题/口号（version.json -> config）
public final class RemoteConfig {
    private static final String PREFS = "sim_remote_config";
    private static String sPrimary = "#6d5efc";
    private static String sPrimary2 = "#4b3fd1";
    private static String sSlogan = "";
    /**
     * Becomes true only once a primary colour has come from the remote JSON or the cache.
     */
    private static boolean sHasTheme = false;

    private RemoteConfig() { }

    public static String primary() { return sPrimary; }
    public static String primary2() { return sPrimary2; }
    public static String slogan() { return sSlogan; }
    public static boolean hasTheme() { return sHasTheme; }

    // 先读缓存，再依次从各地址拉取 config，成功后写缓存
    public static void refresh(final Context ctx) {
        loadFromCache(ctx);
        // The chain starts at index 0; with an empty candidate list, load returns at once and only
        // cached values apply.
        load(ctx, Api.candidateBases(ctx), 0);
    }

    private static void load(final Context ctx, final String[] bases, final int idx) {
        // Ends the chain after the last address has been tried.
        if (idx >= bases.length) return;
        Net.getJson(bases[idx] + "/version.json", new Net.Cb() {
            @Override public void ok(String body) {
                apply(body);
                saveCache(ctx);
                load(ctx, bases, idx + 1); // 继续从下一个地址刷新，后者覆盖前者
            }
            @Override public void err(String m) { load(ctx, bases, idx + 1); }
        });
    }

    /**
     * A missing "config" or "theme" leaves the fields unchanged, and only keys that are present
     * overwrite anything. Parse errors are swallowed, so any fields set before the failure keep
     * their new values.
     */
    private static void apply(String body) {
        try {
            JSONObject cfg = new JSONObject(body).optJSONObject("config");
            if (cfg == null) return;
            JSONObject t = cfg.optJSONObject("theme");
            if (t != null) {
                // Only primary sets the flag; a theme that carries just primary2 changes that
                // colour without marking a theme.
                if (t.has("primary")) { sPrimary = t.getString("primary"); sHasTheme = true; }
                if (t.has("primary2")) sPrimary2 = t.getString("primary2");
            }
            if (cfg.has("slogan")) sSlogan = cfg.getString("slogan");
        } catch (Exception ignored) { }
    }

    private static void loadFromCache(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String p = sp.getString("primary", null);
            if (p != null) { sPrimary = p; sHasTheme = true; }
            String p2 = sp.getString("primary2", null);
            if (p2 != null) sPrimary2 = p2;
            String s = sp.getString("slogan", null);
            if (s != null) sSlogan = s;
        } catch (Exception ignored) { }
    }

    /**
     * Writes the current static state, so primary2 and the slogan are stored even while they still
     * hold their defaults.
     */
    public static void saveCache(Context ctx) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
               // The primary is cached only once a remote theme set it (null stores nothing), so a
               // restart does not take the built-in default for a remote theme.
               .putString("primary", sHasTheme ? sPrimary : null)
               .putString("primary2", sPrimary2)
               .putString("slogan", sSlogan)
               .apply();
        } catch (Exception ignored) { }
    }
}

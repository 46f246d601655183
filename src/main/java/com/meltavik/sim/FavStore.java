package com.meltavik.sim;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** 对比列表（最多 4 个，按加入顺序）及各套餐的对比快照，存 SharedPreferences。 */
public class FavStore {
    private static final String PREF = "sim_cmp";
    private static final String KEY_IDS = "cmp_ids";
    private static final String META = "meta_";
    private static final String COL = "\u0002";
    private static final int MAX_CMP = 4;

    private static SharedPreferences sp(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }

    public static List<String> cmpIds(Context c) {
        List<String> out = new ArrayList<String>();
        for (String s : sp(c).getString(KEY_IDS, "").split(",")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    public static boolean isCmp(Context c, String id) { return id != null && cmpIds(c).contains(id); }

    /** 已在则移出；不在且未满 4 个则加入；满了返回 false */
    public static boolean toggleCmp(Context c, String id) {
        if (id == null || id.isEmpty()) return false;
        List<String> ids = cmpIds(c);
        SharedPreferences.Editor e = sp(c).edit();
        if (ids.remove(id)) e.remove(META + id);
        else if (ids.size() >= MAX_CMP) return false;
        else ids.add(id);
        StringBuilder sb = new StringBuilder();
        for (String s : ids) sb.append(s).append(',');
        e.putString(KEY_IDS, sb.toString()).apply();
        return true;
    }

    public static void putMeta(Context c, String id, String name, String image, String price,
                               String flow, String call, String benefit) {
        String[] f = {name, image, price, flow, call, benefit};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length; i++) {
            if (i > 0) sb.append(COL);
            sb.append(f[i] == null ? "" : f[i].replace(COL, " "));
        }
        sp(c).edit().putString(META + id, sb.toString()).apply();
    }

    /** {id, name, image, price, flow, call, benefit}；没有快照返回 null */
    public static String[] getMeta(Context c, String id) {
        String raw = sp(c).getString(META + id, null);
        if (raw == null) return null;
        String[] f = raw.split(COL, -1);
        String[] out = new String[7];
        out[0] = id;
        for (int i = 0; i < 6; i++) out[i + 1] = i < f.length ? f[i] : "";
        return out;
    }

    public static void clearCmp(Context c) { sp(c).edit().clear().apply(); }
}

package com.meltavik.sim;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 购物车本地存储（SharedPreferences，单条 String，分隔符 0x01/0x02 避字脏）。 */
public class Cart {
    private static final String PREF = "sim_store";
    private static final String KEY = "cart_items";
    private static final String ROW = "\u0001";
    private static final String COL = "\u0002";

    public static List<HashMap<String, String>> getAll(Context c) {
        List<HashMap<String, String>> list = new ArrayList<>();
        String raw = c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "");
        if (raw == null || raw.isEmpty()) return list;
        for (String subRow : raw.split(ROW, -1)) {
            if (subRow.isEmpty()) continue;
            String[] parts = subRow.split(COL, -1);
            if (parts.length < 5) continue;
            HashMap<String, String> item = new HashMap<>();
            item.put("product_id", parts[0]);
            item.put("product_name", parts[1]);
            item.put("product_image", parts[2]);
            item.put("price", parts[3]);
            item.put("qty", parts.length > 4 ? nz(parts[4]) : "1");
            item.put("addedAt", parts.length > 5 ? parts[5] : "0");
            list.add(item);
        }
        return list;
    }

    public static int count(Context c) {
        return getAll(c).size();
    }

    /** 按 product_id 去重：已存在则数量+1。 */
    public static boolean add(Context c, HashMap<String, String> item) {
        List<HashMap<String, String>> list = getAll(c);
        String id = item.get("product_id");
        for (HashMap<String, String> e : list) {
            if (id != null && !id.isEmpty() && id.equals(e.get("product_id"))) {
                int q = parseInt(e.get("qty")) + 1;
                e.put("qty", String.valueOf(q));
                save(c, list);
                return false;
            }
        }
        HashMap<String, String> n = new HashMap<>();
        n.put("product_id", nz(item.get("product_id")));
        n.put("product_name", nz(item.get("product_name")));
        n.put("product_image", nz(item.get("product_image")));
        n.put("price", nz(item.get("price")));
        n.put("qty", "1");
        n.put("addedAt", String.valueOf(System.currentTimeMillis()));
        list.add(n);
        save(c, list);
        AppLog.step("Cart", "加入购物车：" + nz(item.get("product_name")), "把心仪套餐暂存，结算前可随时增减");
        return true;
    }

    public static void removeAt(Context c, int index) {
        List<HashMap<String, String>> list = getAll(c);
        if (index >= 0 && index < list.size()) {
            list.remove(index);
            save(c, list);
        }
    }

    public static void setQty(Context c, int index, int qty) {
        List<HashMap<String, String>> list = getAll(c);
        if (index >= 0 && index < list.size()) {
            list.get(index).put("qty", String.valueOf(Math.max(1, qty)));
            save(c, list);
        }
    }

    public static void clear(Context c) {
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY).apply();
    }

    /** 本地购物车数据量（字节，存储整串的长度） */
    public static long sizeBytes(Context c) {
        String raw = c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "");
        return raw == null ? 0 : raw.getBytes().length;
    }

    private static void save(Context c, List<HashMap<String, String>> list) {
        StringBuilder sb = new StringBuilder();
        for (HashMap<String, String> e : list) {
            sb.append(nz(e.get("product_id"))).append(COL)
                    .append(san(nz(e.get("product_name")))).append(COL)
                    .append(san(nz(e.get("product_image")))).append(COL)
                    .append(san(nz(e.get("price")))).append(COL)
                    .append(san(nz(e.get("qty")))).append(COL)
                    .append(nz(e.get("addedAt"))).append(ROW);
        }
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, sb.toString()).apply();
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(nz(s)); } catch (Exception e) { return 1; }
    }
    private static String san(String s) { return s.replace(ROW, " ").replace(COL, " "); }
    private static String nz(String s) { return s == null ? "" : s; }
}

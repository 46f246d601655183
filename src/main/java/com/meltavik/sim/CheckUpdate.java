/*
 * Checks a remote version manifest and reports the result through the two-method Cb. check gets
 * the ordered base addresses from Api, and checkTry requests each one in turn, moving on only when
 * a request fails. The first response body goes to parseAndFire, which reads its fields with
 * Net.get, decides whether it is newer through isNewer and compareVersion, and calls one of
 * onLatest or onUpdate.
 */
package com.meltavik.sim;

import android.content.Context;

public final class CheckUpdate {

    /**
     * 更新检查结果回调：失败或无新版本时 onLatest 给出提示文本，有新版本时 onUpdate。
     */
    public interface Cb {
        void onLatest(String msg);
        void onUpdate(String version, String apk, String note, String log, boolean hot, int code,
                boolean needFullUpdate);
    }

    private CheckUpdate() {}

    public static final String PATH = "/version.json";

    public static void check(final Context context, final Cb cb) {
        final String[] bases = Api.candidateBases(context);
        checkTry(context, bases, 0, cb);
    }

    /**
     * Recurses through bases: a failed request retries with idx + 1, and once idx passes the end
     * (at once if bases is empty) the network-failure message is reported. A response that arrives
     * but has bad content is not retried on the next base.
     */
    private static void checkTry(final Context context, final String[] bases, final int idx, final Cb cb) {
        if (idx >= bases.length) {
            cb.onLatest("检查更新失败：暂时连不上服务，请检查网络，或在「我的 - 网络设置」切换备用地址");
            return;
        }
        String base = bases[idx];
        Net.getJson(base + PATH, new Net.Cb() {
            public void ok(String json) {
                parseAndFire(json, cb);
            }

            public void err(String e) {
                // 换下一个地址再试
                checkTry(context, bases, idx + 1, cb);
            }
        });
    }

    private static void parseAndFire(String json, Cb cb) {
        String ver = Net.get(json, "version");
        String apk = Net.get(json, "apk");
        String note = Net.get(json, "note");
        String logUrl = Net.get(json, "log");
        String hot = Net.get(json, "hot");
        String codeStr = Net.get(json, "code");
        Integer cloudCode = parseCode(codeStr);
        // A missing or unparseable code falls back to the local build number, so the "cloud build"
        // suffix below appears only when the cloud code really differs.
        int autoBuildCode = cloudCode != null ? cloudCode : App.VERSION_CODE;
        boolean hotPatch = "1".equals(hot) || "true".equalsIgnoreCase(hot);
        // A full update is needed when the version is missing, when its trimmed lower-case form
        // ends in neither "dh" nor "db", or when the cloud code is more than 2 ahead. For example,
        // local 10 and cloud 13 give 3 > 2, so true.
        boolean needFullUpdate = (ver == null || !ver.trim().toLowerCase().endsWith("dh") && !ver.trim().toLowerCase().endsWith("db"))
                || (cloudCode != null && cloudCode - App.VERSION_CODE > 2);

        if (ver == null || ver.trim().isEmpty()) {
            // 未取到版本号：内容像错误页时提示部署问题
            if (looksLikeErrorPage(json)) {
                cb.onLatest("检查更新失败：服务器未返回版本信息（请确认 version.json 已正确部署）");
            } else {
                cb.onLatest("已是最新版本 " + App.VERSION + "（构建 " + App.VERSION_CODE + "）");
            }
            return;
        }
        String cloudVer = ver.trim();
        if (isNewer(cloudVer, App.VERSION, codeStr, App.VERSION_CODE)) {
            cb.onUpdate(cloudVer, apk == null ? "" : apk, note == null ? "" : note,
                    logUrl == null ? "" : logUrl, hotPatch, autoBuildCode, needFullUpdate);
        } else {
            if (autoBuildCode != App.VERSION_CODE) {
                cb.onLatest("已是最新版本 " + App.VERSION + "（构建 " + App.VERSION_CODE + "，云端构建号 " + autoBuildCode + "）");
            } else {
                cb.onLatest("已是最新版本 " + App.VERSION + "（构建 " + App.VERSION_CODE + "）");
            }
        }
    }

    /**
     * 判断云端是否比本地新：构建号可用且与本地不同时以构建号为准，否则比较版本字符串。
     */
    private static boolean isNewer(String cloud, String local, String codeStr, int localCode) {
        Integer cloudCode = parseCode(codeStr);
        // A usable cloud code that differs from the local one decides alone: cloud 12 against
        // local 10 is newer whatever the version strings say, and cloud 9 is not. Equal or missing
        // codes fall through to the string comparison.
        if (cloudCode != null && cloudCode != localCode) {
            return cloudCode > localCode;
        }
        return compareVersion(cloud, local);
    }

    private static Integer parseCode(String s) {
        if (s == null) return null;
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only if a is strictly newer than b. Numeric segments are compared first, with the
     * shorter padded by zeros, so "1.2" against "1.2.0" is not newer and "1.10" against "1.9" is.
     * If either side fails to parse, two-part date-sequence strings are tried, then plain
     * lexicographic order.
     */
    private static boolean compareVersion(String a, String b) {
        if (a.equals(b)) return false;
        Integer[] av = parseVersion(a), bv = parseVersion(b);
        if (av != null && bv != null) {
            int n = Math.max(av.length, bv.length);
            for (int i = 0; i < n; i++) {
                int x = i < av.length ? av[i] : 0, y = i < bv.length ? bv[i] : 0;
                if (x != y) return x > y;
            }
            return false;
        }
        // yyyyMMdd-N：先比日期，再比序号
        try {
            String[] aa = a.split("-"), bb = b.split("-");
            if (aa.length == 2 && bb.length == 2) {
                long da = Long.parseLong(aa[0]), db = Long.parseLong(bb[0]);
                if (da != db) return da > db;
                return Integer.parseInt(aa[1]) > Integer.parseInt(bb[1]);
            }
        } catch (Exception ignored) {
        }
        return a.compareTo(b) > 0;
    }

    private static Integer[] parseVersion(String s) {
        if (s == null) return null;
        // Splits on dots and hyphens and keeps each part's leading digits, so "2.3dh" yields [2,
        // 3]; a part with no leading digit, such as an empty one, makes the whole result null.
        String[] parts = s.split("[.\\-]");
        Integer[] vals = new Integer[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                vals[i] = Integer.parseInt(parts[i].replaceAll("\\D.*", ""));
            } catch (Exception e) {
                return null;
            }
        }
        return vals;
    }

    private static boolean looksLikeErrorPage(String s) {
        // Blank input counts as an error page; otherwise any listed substring matches
        // case-insensitively, including a "404" anywhere in the text.
        if (s == null || s.trim().isEmpty()) return true;
        String t = s.toLowerCase();
        return t.contains("<html") || t.contains("404") || t.contains("not found")
                || t.contains("forbidden") || t.contains("error");
    }
}

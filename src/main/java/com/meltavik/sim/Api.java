/*
 * Sends the app's backend requests and moves on to the next known base address whenever one fails.
 * candidateBases builds the ordered address list without duplicates, reading the "sim_pref"
 * preferences on every call. req and reqTry walk that list one address at a time, each failure
 * callback starting the next attempt. A success stores the answering base as "api_last_good", so
 * later requests try it right after any user override. syncDomains refreshes the "api_domains"
 * list from the first reachable version.json, and getVersionJson returns that file's body to a
 * caller.
 */
package com.meltavik.sim;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;

public class Api {
    // 代码内置兜底域名池
    // 优先级（不重复）：
    //   ①用户在「网络服务」里填的自定义地址（最高）
    //   ②上次成功连通的地址（粘性）
    //   ③云端 version.json 同步下来的域名列表
    //   ④本数组的内置域名（兜底）
    //   ⑤最终兜底默认地址（= xml 的 api_base）
    private static final String[] HARDCODED = {
        "https://api1.example",
        "https://api2.example",
        "https://api3.example"
    };

    // ---- 基础地址：可被「网络服务」页的自定义覆盖 ----
    public static String defaultBase(Context ctx) {
        // 永远返回【默认兜底域名】，不受「自动/手动」与上次成功地址影响
        return ctx.getString(R.string.api_base).replaceAll("/+$", "");
    }
    public static String currentBase(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("sim_pref", Context.MODE_PRIVATE);
        String custom = p.getString("api_base_override", null);
        if (custom != null && custom.trim().length() > 0) {
            return custom.trim().replaceAll("/+$", "");
        }
        return defaultBase(ctx);
    }

    // 「当前实际能用的地址」（供「网络服务」页展示）
    public static String effectiveBase(Context ctx) {
        // This only reads preferences and never checks reachability: the last successful base,
        // normalized, wins over the override or default.
        SharedPreferences p = ctx.getSharedPreferences("sim_pref", Context.MODE_PRIVATE);
        String last = p.getString("api_last_good", null);
        if (last != null && last.trim().length() > 0) {
            return last.trim().replaceAll("/+$", "");
        }
        return currentBase(ctx);
    }

    // 按「首选→兜底域名」顺序返回完整候选列表（用于域名故障切换）
    // 顺序：①手动覆盖 → ②上次成功(粘性) → ③云端版本域名 → ④内置兜底域名 → ⑤默认兜底
    public static String[] candidateBases(Context ctx) {
        // LinkedHashSet keeps insertion order and drops repeats, so with override A, last-good A
        // and synced "B,A" the result starts [A, B] and then the built-in entries and the default.
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        SharedPreferences p = ctx.getSharedPreferences("sim_pref", Context.MODE_PRIVATE);
        // 1 手动覆盖（最高优先，用户明确填）
        String custom = p.getString("api_base_override", null);
        if (custom != null && custom.trim().length() > 0) out.add(custom.trim().replaceAll("/+$", ""));
        // 2 上次成功（粘性）
        String last = p.getString("api_last_good", null);
        if (last != null && last.trim().length() > 0) out.add(last.trim().replaceAll("/+$", ""));
        // 3 云端 version.json 同步下来的域名列表
        String dom = p.getString("api_domains", null);
        if (dom != null && dom.trim().length() > 0) {
            // Each piece is trimmed and stripped of trailing slashes; blank pieces and ones not
            // starting with "http" are skipped.
            for (String d : dom.split(",")) {
                d = d.trim().replaceAll("/+$", "");
                if (d.startsWith("http")) out.add(d);
            }
        }
        // 4 内置兜底域名
        for (String d : HARDCODED) out.add(d);
        // 5 最终兜底
        out.add(defaultBase(ctx));
        // The array order is the exact order reqTry, syncTry and getVerTry attempt.
        return out.toArray(new String[0]);
    }

    private final Context ctx;
    private final String base;
    /**
     * The context is kept so reqTry and markGood can read and write preferences and rebuild
     * candidates per request.
     */
    public Api(Context ctx) { this.ctx = ctx; this.base = currentBase(ctx); }

    // 成功后记下当前 base，作为下次的「最近成功域名」（粘性）
    private static void markGood(Context ctx, String b) {
        if (b == null) return;
        // The stored value is slash-normalized like the candidate entries, so the set in
        // candidateBases deduplicates it; apply() writes asynchronously.
        ctx.getSharedPreferences("sim_pref", Context.MODE_PRIVATE).edit().putString("api_last_good", b.replaceAll("/+$", "")).apply();
    }

    // 网络请求：按候选域名逐个切换。任一域名连通即返回；一条不通就换下一条试。
    private void req(String path, String method, String json, Net.Cb cb) {
        // 关键步骤埋点：开始组装请求（候选域名顺序 = 路由规则）
        AppLog.step("Api", "组装请求 " + path, "按候选域名顺序 failover，任一可用域都能拿到数据");
        // Candidates are rebuilt per request, so a newly saved override or synced list affects the
        // very next call.
        reqTry(candidateBases(ctx), 0, path, method, json, cb);
    }
    /**
     * With n candidates there are at most n attempts; once idx passes the end, cb.err fires once
     * with a fixed message and the individual error texts are not passed on.
     */
    private void reqTry(final String[] bases, final int idx, final String path, final String method, final String json, final Net.Cb cb) {
        if (idx >= bases.length) { cb.err("网络服务暂时连不上，请检查网络，或在「我的 - 网络服务」里调整后重试"); return; }
        String url = bases[idx] + path;
        Net.Cb wrap = new Net.Cb() {
            // Only the base that actually answered is recorded before the result is handed on.
            public void ok(String v) { markGood(ctx, bases[idx]); cb.ok(v); }
            public void err(String e) { reqTry(bases, idx + 1, path, method, json, cb); }
        };
        // Any method other than "GET" is posted with json as the body; for GET the body is
        // ignored.
        if ("GET".equals(method)) Net.getJson(url, wrap);
        else Net.postJson(url, json, wrap);
    }

    // 商品列表
    public void product(int page, int pageSize, Net.Cb cb) {
        // The body is assembled by concatenation, e.g. page 2, pageSize 20 gives
        // {"page":2,"page_size":20}.
        req("/api/app/product", "POST",
            "{\"page\":" + page + ",\"page_size\":" + pageSize + "}", cb);
    }

    // 商品详情
    public void productDetail(long productId, Net.Cb cb) {
        req("/api/app/product_detail", "POST",
            "{\"product_id\":" + productId + "}", cb);
    }

    // 订单查询
    public void listOrder(String mobile, Net.Cb cb) {
        req("/api/app/list_order", "POST",
            "{\"mobile\":\"" + mobile + "\"}", cb);
    }

    // 上传图片
    public void uploadImage(String base64, Net.Cb cb) {
        req("/api/app/upload_img", "POST",
            "{\"image\":\"" + base64 + "\"}", cb);
    }

    // 提交下单（push_order）：把构造好的下单 JSON 直接 POST 给服务端，cb 返回 ok(data) 或 err(message)
    public void pushOrder(String orderJson, Net.Cb cb) {
        // orderJson is sent unchanged; the caller must supply a complete JSON body.
        req("/api/app/push_order", "POST", orderJson, cb);
    }

    // 拉取卡密，请求体: {"goods_id": xxx}
    public void getCard(long goodsId, Net.Cb cb) {
        req("/api/app/get_card", "POST", "{\"goods_id\":" + goodsId + "}", cb);
    }

    // 服务端增强配置（GET）
    public void enriched(Net.Cb cb) {
        // GET with no body, so json is null here.
        req("/api/app/enriched", "GET", null, cb);
    }

    // ===== 域名同步 =====
    // 请求 version.json，按候选基址逐个试；解析 domains 写本地 api_domains。
    public static void syncDomains(final Context appCtx) {
        // There is no callback: the result only lands in preferences, and a total failure is
        // silent.
        syncTry(appCtx, candidateBases(appCtx), 0);
    }
    private static void syncTry(final Context appCtx, final String[] bases, final int idx) {
        if (idx >= bases.length) return;
        Net.getJson(bases[idx] + "/version.json", new Net.Cb() {
            public void ok(String v) {
                String domains = Net.get(v, "domains");
                // A missing value or one of two characters or fewer, such as "[]", ends the sync
                // and keeps the stored list; no further base is tried after a successful fetch.
                if (domains == null || domains.trim().length() <= 2) return;
                StringBuilder sb = new StringBuilder();
                for (String d : Net.splitStrings(domains)) {
                    d = d.trim().replaceAll("/+$", "");
                    if (d.startsWith("http")) sb.append(d).append(",");
                }
                String dom = sb.toString();
                // If no entry starts with "http", the previously stored list is left untouched.
                if (dom.length() > 0) {
                    appCtx.getSharedPreferences("sim_pref", Context.MODE_PRIVATE).edit().putString("api_domains", dom).apply();
                    AppLog.i("Api", "已从云端同步接口域名列表: " + dom);
                }
            }
            public void err(String e) { syncTry(appCtx, bases, idx + 1); }
        });
    }

    // 读取 version.json：按候选基址逐个尝试，全部失败才回调 err
    public static void getVersionJson(Context appCtx, Net.Cb cb) {
        getVerTry(candidateBases(appCtx), 0, cb);
    }
    /**
     * Unlike reqTry, success here does not update "api_last_good"; the body is passed through
     * unparsed.
     */
    private static void getVerTry(final String[] bases, final int idx, final Net.Cb cb) {
        if (idx >= bases.length) { cb.err("网络服务暂时连不上，请稍后重试"); return; }
        Net.getJson(bases[idx] + "/version.json", new Net.Cb() {
            public void ok(String v) { cb.ok(v); }
            public void err(String e) { getVerTry(bases, idx + 1, cb); }
        });
    }
}

/*
 * Builds shop and service links that carry the agent ID, and shows a contact-support dialog whose
 * entries open in WebActivity. The URL helpers are pure string functions. detailUrl always appends
 * goods_id and agent_id, and withAgent adds agent_id at most once. shopUrl starts from the shop
 * home page. handleUrl chooses among a detail link, an agent-tagged link or the current API base's
 * /hk.html page. show builds its rows in code and needs an Activity context.
 */
package com.meltavik.sim;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 联系客服入口 + 商城链接拼接（详情页、主页，统一带代理ID）。
 */
public final class ServiceHelper {
    /** 代理ID。 */
    public static final String AGENT_ID = "YOUR_AGENT_ID";
    /** 服务商客服页。 */
    public static final String HELP = "https://www.cardshop.example/#/pages/customer_service/index?code=user-group&agent_id=YOUR_AGENT_ID&mode=bottom";
    /** 订单查询页。 */
    public static final String ORDER = "https://www.cardshop.example/#/pages/sales_index/orderSearchentrance?mode=bottom";
    /** 商品详情页。 */
    public static final String SHOP_DETAIL = "https://m.cardshop.example/pages/detail/index";
    /** 商城主页。 */
    public static final String SHOP_HOME = "https://www.cardshop.example/";
    /** 技术团队反馈页。 */
    public static final String TECH = "https://support.app.example";

    /** 详情页：?goods_id=&agent_id=。 */
    public static String detailUrl(String goodsId) {
        // goodsId is appended as given. For example, "123" gives SHOP_DETAIL +
        // "?goods_id=123&agent_id=" + AGENT_ID.
        return SHOP_DETAIL + "?goods_id=" + goodsId + "&agent_id=" + AGENT_ID;
    }

    /** 纯数字商品ID → 详情直链；带 goods_id 的 http 地址 → 补代理ID；否则回本站 /hk.html。 */
    public static String handleUrl(Context ctx, String code, String goodsId) {
        // An all-digit code wins over goodsId. An empty code fails \d+.
        if (code != null && code.matches("\\d+")) return detailUrl(code);
        // The case-sensitive "http" prefix also matches https addresses.
        if (goodsId != null && goodsId.startsWith("http") && goodsId.indexOf("goods_id=") >= 0) return withAgent(goodsId);
        return Api.currentBase(ctx) + "/hk.html";
    }

    /** 商城主页带代理ID；有额外查询参数时追加在后面。 */
    public static String shopUrl(String goodsIdOrNull) {
        StringBuilder url = new StringBuilder(SHOP_HOME);
        // SHOP_HOME contains no '?', so "?" is used. The check keeps this correct if the constant
        // gains a query.
        url.append(SHOP_HOME.indexOf('?') < 0 ? "?" : "&").append("agent_id=").append(AGENT_ID);
        // The argument is appended verbatim after "&", so it must already be query text such as
        // goods_id=5.
        if (goodsIdOrNull != null && !goodsIdOrNull.isEmpty()) url.append("&").append(goodsIdOrNull);
        return url.toString();
    }

    /** 给地址补 agent_id；已带 agent_id 或为空时原样返回。 */
    public static String withAgent(String goodsIdOrUrl) {
        if (goodsIdOrUrl == null || goodsIdOrUrl.isEmpty()) return goodsIdOrUrl;
        // Any existing "agent_id=" substring leaves the address unchanged, whatever its value.
        if (goodsIdOrUrl.indexOf("agent_id=") >= 0) return goodsIdOrUrl;
        return goodsIdOrUrl + (goodsIdOrUrl.indexOf('?') < 0 ? "?" : "&") + "agent_id=" + AGENT_ID;
    }

    /**
     * Holds only static helpers, so no instances are made.
     */
    private ServiceHelper() {}

    /** 弹出客服入口；选中项在 App 内打开。传入的 ctx 须是 Activity（用于弹窗 + 跳转）。 */
    public static void show(final Context ctx) {
        // 每项：标题、说明、打开的地址
        final String[][] svcs = {
            {"服务商客服", "手机卡办理、激活、用卡问题", HELP},
            {"技术团队", "网站出问题、找不到想办的套餐，告诉技术团队", TECH},
            {"查询订单", "输入手机号，查发货和激活进度", ORDER},
        };
        // The dialog is created before the rows so the shared click listener can dismiss it.
        final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(ctx).setTitle("联系客服").setMessage("选一个要咨询的服务（点击后在 App 内打开）").create();
        // 列表项自绘：每个服务一个可点的 LinearLayout，title+sub 双行，bg_card 风格。
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(ctx, 8);
        list.setPadding(pad, dp(ctx, 6), pad, pad);
        View.OnClickListener onItem = new View.OnClickListener() {
            @Override public void onClick(View v) {
                Object url = v.getTag();
                // Ignores views whose tag is not a String address.
                if (!(url instanceof String)) return;
                dlg.dismiss();
                Intent it = new Intent(ctx, WebActivity.class);
                it.putExtra("url", (String) url);
                it.putExtra("title", "联系客服");
                ctx.startActivity(it);
            }
        };
        for (String[] s : svcs) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(pad, dp(ctx, 12), pad, dp(ctx, 12));
            row.setBackgroundResource(R.drawable.bg_card);
            row.setClickable(true);
            row.setFocusable(true);
            row.setTag(s[2]);   // url 存 tag，点击时读
            row.setOnClickListener(onItem);
            TextView title = new TextView(ctx);
            title.setText(s[0]);
            title.setTextColor(ctx.getResources().getColor(R.color.ink));
            title.setTextSize(15);
            title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            TextView sub = new TextView(ctx);
            sub.setText(s[1]);
            sub.setTextColor(ctx.getResources().getColor(R.color.ink3));
            sub.setTextSize(12);
            sub.setPadding(0, dp(ctx, 4), 0, 0);
            row.addView(title);
            row.addView(sub);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(ctx, 8);
            list.addView(row, lp);
        }
        dlg.setView(list);
        // The positive button is labelled as cancel and only dismisses the dialog.
        dlg.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) { dlg.dismiss(); }
        });
        dlg.show();
    }

    private static int dp(Context ctx, int v) {
        // Converts dp to pixels with rounding. For example, 8 dp at density 2.75 gives 22 px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}

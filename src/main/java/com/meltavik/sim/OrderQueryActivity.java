/*
 * Lists the card orders tied to the stored default phone number and shows each one as a card with
 * a status badge, a progress line and optional detail rows. On create, an 11-character default
 * fills and locks the phone field and a query runs at once; otherwise PhoneGate.ensure is handed a
 * callback that runs the query later. query reads the number from UserPrefs each time, not from
 * the text field, and calls Api.listOrder. On success, parse rebuilds the shared orders list,
 * which OrderAdapter renders; errors and empty results go to the skeleton box with a hint. Status
 * is normalised in stages: numeric codes are mapped and missing ones inferred in parse, then
 * keyword buckets decide label, colour, progress step and failure display in getView.
 */
package com.meltavik.sim;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 单号查询：按默认手机号列出流量卡订单。
 */
public class OrderQueryActivity extends BaseActivity {
    private static final String PREF = "sim_pref";
    private static final String KEY_PHONE = "query_phone";

    private EditText etPhone;
    private Button btnQuery;
    private ListView list;
    private ProgressBar progress;
    private View skeletonBox;
    private TextView tvEmpty;
    private OrderAdapter adapter;
    /**
     * Each row maps a fixed set of keys to strings, and parse always stores a non-null value for
     * every key because first returns "" when nothing matches, so getView can call isEmpty without
     * null checks.
     */
    private final List<HashMap<String,String>> orders = new ArrayList<HashMap<String,String>>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Net.initSsl(this);
        setContentView(R.layout.activity_order);
        setupNav(R.id.tabOrder);
        etPhone = findViewById(R.id.etPhone);
        btnQuery = findViewById(R.id.btnQuery);
        list = findViewById(R.id.listOrders);
        skeletonBox = findViewById(R.id.skeletonBox);
        tvEmpty = findViewById(R.id.tvEmpty);
        progress = findViewById(R.id.progress);
        adapter = new OrderAdapter();
        list.setAdapter(adapter);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { switchTab(MainActivity.class); }
        });

        // 查单手机号：有默认号则自动填充并锁定
        String def = UserPrefs.getDefaultPhone(this);
        // Only the length is checked here, while query also requires a leading "1". An
        // 11-character default that starts with another digit still locks the field, but the query
        // then falls through to PhoneGate.
        if (def != null && def.length()==11) {
            etPhone.setText(def);
            etPhone.setEnabled(false);
            etPhone.setHint("默认手机号（查单专用）");
        }
        btnQuery.setOnClickListener(new View.OnClickListener() {
            // Only a button press passes manual=true, which makes a missing default show a hint in
            // the skeleton box; the automatic first query stays silent.
            @Override public void onClick(View v) { query(true); }
        });
        // 打开页：有默认号自动查一次；没默认号弹引导设号再自动查
        if (def != null && def.length()==11) query(false);
        else   PhoneGate.ensure(this, new Runnable() { public void run() { query(false); } }, false);
    }

    private void query(boolean manual) {
        String phone = UserPrefs.getDefaultPhone(this);
        if (phone == null || phone.length()!=11 || !phone.startsWith("1")) {
            if (manual) showSkeleton("请先在首页设置默认手机号");
            // The retry callback passes manual=false, so a query started after the gate never
            // shows the skeleton hint from this branch.
            PhoneGate.ensure(this, new Runnable() { public void run() { query(false); } }, false);
            return;
        }
        // Both result views stay hidden until a callback runs; ok and err each hide the spinner
        // before anything else is shown.
        progress.setVisibility(View.VISIBLE);
        skeletonBox.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        AppLog.step("Order", "查询订单："+phone, "用默认手机号查发货与激活进度，让用户掌握办卡状态");
        // The same phone string goes to parse, which keeps only the order objects whose raw text
        // contains it.
        new Api(this).listOrder(phone, new Net.Cb() {
            @Override public void ok(String body) {
                progress.setVisibility(View.GONE);
                parse(body, phone);
            }
            @Override public void err(String msg) {
                progress.setVisibility(View.GONE);
                showSkeleton("查询失败：" + msg);
            }
        });
    }

    /** 无订单时空字段骨架 + 提示 */
    private void showSkeleton(String hint) {
        // Clearing the list and notifying the adapter keeps rows from an earlier query from
        // reappearing when the list is later made visible.
        orders.clear();
        adapter.notifyDataSetChanged();
        list.setVisibility(View.GONE);
        skeletonBox.setVisibility(View.VISIBLE);
        tvEmpty.setText(hint);
    }

    /**
     * The order array is taken from body.data.list, else body.data itself, else body.list. For
     * {"data":{"list":[...]}} the inner list is used; if the lookup of "list" inside data yields
     * null, data itself is split as the array.
     */
    private void parse(String body, String phone) {
        orders.clear();
        String data = Net.get(body, "data");
        // data 内有 list 则取 list，否则 data 本身即数组
        String arr = data;
        if (data != null) {
            String inner = Net.get(data, "list");
            if (inner != null) arr = inner;
        }
        if (arr == null) arr = Net.get(body, "list");
        if (arr != null) {
            for (String o : Net.splitArray(arr)) {
                // The match is a substring test on the whole object text, so the phone digits
                // appearing in any field, not just a phone field, keep the order.
                if (!o.contains(phone)) continue;
                HashMap<String,String> it = new HashMap<String,String>();
                it.put("order_sn", first(o, "order_sn", "order_id", "orderSn", "out_order_sn"));
                it.put("goods_name", first(o, "goods_name", "product_name", "goods_title", "plan_name"));
                String ph = first(o, "phone", "mobile", "select_mobile", "user_mobile", "receiver_mobile");
                String num = first(o, "number");
                String iccid = first(o, "iccid", "sim_iccid", "sim_number", "sim_no", "card_no", "card_number", "active_number");
                // number 可能装的是 ICCID（即使字段叫 number）
                if (iccid.isEmpty() && !num.isEmpty() && !num.matches("\\d{11}")) iccid = num;
                if (ph.isEmpty() && num.matches("\\d{11}")) ph = num;
                it.put("phone", ph);
                it.put("iccid", iccid);
                // normStatusRaw never returns null, so the fallback below runs only when every
                // status key is missing or empty.
                String st = normStatusRaw(first(o, "status_text", "statusText", "state_text", "status", "state", "order_status"));
                if (st == null || st.isEmpty()) st = inferStatus(o);   // 兜底：从关键字段推断「已发货/已出号」等
                it.put("status", st);
                it.put("create_time", first(o, "create_time", "add_time", "created_at", "time"));
                // 收货 / 物流 / 失败原因
                it.put("receiver", first(o, "name", "receiver", "consignee",
                        "receiver_name", "user_name", "contact", "recipient"));
                it.put("address", joinAddr(o));
                it.put("expCompany", first(o, "logistics_company", "express_company",
                        "express", "logistics", "ship_company", "delivery_company"));
                it.put("expNo", first(o, "logistics_no", "express_no", "tracking_no",
                        "express_number", "waybill_no", "logistics_code", "ship_no", "express_sn"));
                it.put("failReason", first(o, "fail_reason", "fail_msg", "reason", "remark",
                        "note", "audit_remark", "reject_reason", "close_reason", "refuse_reason",
                        "remark_info", "audit_reason"));
                orders.add(it);
            }
        }
        if (orders.isEmpty()) {
            showSkeleton("该手机号暂无订单");
        } else {
            skeletonBox.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            list.setVisibility(View.VISIBLE);
        }
    }

    /** 依次取第一个非空字段 */
    private static String first(String json, String... keys) {
        // Key order is priority order. For keys ("order_sn", "order_id") with order_sn "" and
        // order_id "A1", the result is "A1"; with neither present it is "".
        for (String k : keys) {
            String v = Net.get(json, k);
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    /** 拼接「省市区」+「详细地址」 */
    private static String joinAddr(String o) {
        // The parts stay in province, city, area, detail order, and each uses its own key priority
        // list.
        String[] a = {
            first(o, "province", "recv_province", "receiver_province", "user_province"),
            first(o, "city", "recv_city", "receiver_city", "user_city"),
            first(o, "area", "district", "recv_area", "receiver_area", "user_area"),
            first(o, "address", "recv_addr", "receiver_addr", "receiver_address",
                    "shipping_address", "user_address", "detail_address", "addr", "recv_address")
        };
        StringBuilder sb = new StringBuilder();
        // Empty parts are skipped, so province "P", city "", area "D" and detail "S" join as "P D
        // S" with single spaces.
        for (String s : a) if (s != null && !s.isEmpty()) {
            if (sb.length()>0) sb.append(" ");
            sb.append(s);
        }
        return sb.toString();
    }

    /** 拼「前　后」；任一为空则只返回另一个 */
    private static String joinLabel(String head, String body) {
        String h = head == null ? "" : head, b = body == null ? "" : body;
        if (h.isEmpty()) return b;
        if (b.isEmpty()) return h;
        return h + "　" + b;
    }

    /** 有值→显示并置文本；空→隐藏，去除空字段 */
    private static void setRow(TextView tv, String head, String body) {
        if (tv == null) return;
        // A blank or whitespace-only body hides the row. Because recycled views are reused, the
        // visible branch must also reset visibility.
        if (body == null || body.trim().isEmpty()) { tv.setVisibility(View.GONE); return; }
        tv.setVisibility(View.VISIBLE);
        tv.setText(head + "　" + body);
    }

    /** 状态标准化：把纯数字状态码归一为文本，其余原样返回 */
    private static String normStatusRaw(String s) {
        if (s == null) return "";
        s = s.trim();
        // 仅当「整串纯数字」时按状态码映射
        if (!s.matches("\\d+")) return s;
        switch (s) {
            case "0": return "已提交";
            case "1": return "审核中";
            case "2": return "待发货";
            case "3": return "已发货";
            case "4": return "已失败";
            case "5": return "已完成";
            case "6": return "已取消";
            case "7": return "已退回";
            default:  return "处理中";
        }
    }

    /** 失败语义：「失败/fail/error/驳回/取消/异常/退回/不予」等归为失败（红色 + 行内原因） */
    private static boolean isFail(String s) {
        if (s == null || s.isEmpty()) return false;
        // Matching uses substrings of the lowercased text. The check is applied to raw status, to
        // statusText output and to whole order text, and it also accepts 不予, which statusText does
        // not test.
        String l = s.toLowerCase();
        return l.contains("失败") || l.contains("fail") || l.contains("error")
            || l.contains("驳回") || l.contains("取消") || l.contains("异常")
            || l.contains("退回") || l.contains("不予");
    }

    /**
     * 状态归一：归为「审核失败 / 待发货 / 已发货 / 已激活 / 已出号 / 审核中」，
     * 按包含关键字匹配；都不匹配则原样返回。
     */
    private static String statusText(String status) {
        if (status == null || status.isEmpty()) return "处理中";
        // Checks run in order and the first match wins. 待审核 hits 待 and becomes 待发货 before 审核 is
        // tested, and 已完成 becomes 已激活 through 完成. Text matching no bucket, such as 已提交, is
        // returned unchanged.
        String s = status.toLowerCase();
        if (s.contains("失败") || s.contains("fail") || s.contains("error")
                || s.contains("驳回") || s.contains("取消") || s.contains("异常") || s.contains("退回")) return "审核失败";
        if (s.contains("待") || s.contains("pend") || s.contains("wait"))                  return "待发货";
        if (s.contains("发货") || s.contains("send") || s.contains("ship") || s.contains("快递")) return "已发货";
        if (s.contains("激活") || s.contains("active") || s.contains("完成") || s.contains("success") || s.contains("ok")) return "已激活";
        if (s.contains("出号") || s.contains("生产") || s.contains("制卡"))                  return "已出号";
        if (s.contains("审核") || s.contains("处理中") || s.contains("受理"))                 return "审核中";
        return status;
    }

    /** 无状态文本时按关键字段推断——失败/已发货/已出号/审核中 */
    private static String inferStatus(String o) {
        // The failure keywords are matched against the raw order text less its empty fields, so a
        // filled fail_reason still counts by its name, and an empty one does not.
        if (isFail(o.replaceAll("\"[^\"]*\"\\s*:\\s*(\"\"|null)", ""))) return "审核失败";
        // A logistics number outranks an ICCID, so an order with both counts as 已发货.
        String logi = first(o, "logistics_no", "express_no", "tracking_no", "express_number",
                "waybill_no", "logistics_code", "ship_no", "express_sn");
        if (logi != null && !logi.isEmpty()) return "已发货";
        String iccid = first(o, "iccid", "sim_iccid", "sim_number", "sim_no", "card_no", "card_number",
                "active_number");
        if (iccid != null && !iccid.isEmpty()) return "已出号";
        // first returns the first non-empty field of number, phone and mobile. A 19-digit number
        // therefore hides an 11-digit phone and the result is 审核中.
        String num = first(o, "number", "phone", "mobile");
        if (num != null && num.matches("\\d{11}")) return "已出号";
        return "审核中";
    }

    /** 状态标签颜色：待发货橙 / 已发货蓝 / 已激活·已出号绿 / 失败红 / 审核中灰 */
    private static int statusColor(String status) {
        // Colour follows the bucket from statusText, so raw values like "3", 已发货 or 快递中 all get
        // the same blue. Unbucketed text such as 已提交 falls to the grey default.
        String t = statusText(status);
        if (t.equals("已发货")) return Color.parseColor("#2E8BFF");   // 蓝
        if (t.equals("已激活")) return Color.parseColor("#22A45D");   // 绿
        if (t.equals("已出号")) return Color.parseColor("#22A45D");   // 绿
        if (t.equals("审核失败"))  return Color.parseColor("#E0463E"); // 红
        if (t.equals("待发货")) return Color.parseColor("#F57508");   // 橙
        if (t.equals("审核中"))return Color.parseColor("#8A82A0");    // 灰
        return Color.parseColor("#8A82A0");
    }

    /** 状态标签圆角底 */
    private GradientDrawable makeBadge(int color) {
        // A new drawable is built for every getView call, so badges never share colour state
        // between rows.
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(10));
        return d;
    }

    private int dp(int v) {
        // Density times the value is rounded, so 10 dp at density 2.75 gives 27.5, which rounds to
        // 28 px.
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    @Override
    protected void onResume() { super.onResume(); updateCartBadge(); }


    /**
     * Views are inflated only when no recycled view is passed in. Every field and visibility is
     * therefore set on each call, so nothing from a previous row leaks through.
     */
    private class OrderAdapter extends BaseAdapter {
        @Override public int getCount() { return orders.size(); }
        @Override public Object getItem(int p) { return orders.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int p, View cv, ViewGroup parent) {
            if (cv == null) cv = getLayoutInflater().inflate(R.layout.item_order, parent, false);
            HashMap<String,String> it = orders.get(p);
            TextView status = cv.findViewById(R.id.status);
            TextView date = cv.findViewById(R.id.date);
            TextView goods = cv.findViewById(R.id.goods);
            TextView phone = cv.findViewById(R.id.phone);
            TextView sn = cv.findViewById(R.id.sn);
            String raw = it.get("status");
            String text = statusText(raw);
            status.setText(text);
            status.setBackground(makeBadge(statusColor(raw)));
            date.setText(it.get("create_time"));
            // An empty goods name shows the placeholder 订单, while empty phone and order number
            // leave their views blank.
            goods.setText(it.get("goods_name").isEmpty() ? "订单" : it.get("goods_name"));
            phone.setText(it.get("phone").isEmpty() ? "" : "办卡号码 " + it.get("phone"));
            sn.setText(it.get("order_sn").isEmpty() ? "" : "订单号 " + it.get("order_sn"));
            // 卡号/ICCID、物流单号：拿到就显示
            TextView tvIccid = cv.findViewById(R.id.tvIccid);
            TextView tvAddr = cv.findViewById(R.id.tvAddr);
            TextView tvExp = cv.findViewById(R.id.tvExpress);
            TextView tvReason = cv.findViewById(R.id.tvReason);
            // 收货信息 / 物流单号块：空字段隐藏；收货=姓名+地址，物流=公司+单号
            setRow(tvIccid, "卡号/ICCID", it.get("iccid"));
            setRow(tvAddr, "收货信息", joinLabel(it.get("receiver"), it.get("address")));
            setRow(tvExp, "物流单号", joinLabel(it.get("expCompany"), it.get("expNo")));
            // 每条订单的「办理进度」：四档随状态变化
            TextView tvStep = cv.findViewById(R.id.tvStep);
            if (tvStep != null) {
                String[] steps = {"已提交","审核中","已发货","已完成"};
                String t = statusText(raw);
                // isFail is tested on the bucketed text, so any status bucketed as 审核failure, or
                // left as unbucketed text containing 不予, takes the red branch.
                if (isFail(t)) {                         // 失败：红色 + 统一文案，失败原因在下方
                    tvStep.setVisibility(View.VISIBLE);
                    tvStep.setTextColor(0xFFE0463E);
                    tvStep.setText("办理进度　办理失败，失败原因见下方，或联系客服");
                } else {
                    // 待发货, 审核中 and 已出号 all mark step 1. Unbucketed text stays at step 0, and 已激活
                    // marks the last step.
                    int activeIdx = 0;   // 0已提交 1审核中 2已发货 3已完成
                    if (t.equals("已发货")) activeIdx = 2;
                    else if (t.equals("已激活")||t.equals("已完成")) activeIdx = 3;
                    else if (t.equals("待发货")||t.equals("审核中")||t.equals("已出号")) activeIdx = 1;
                    StringBuilder pr = new StringBuilder("办理进度　");
                    for (int i=0;i<steps.length;i++) {
                        if (i>0) pr.append(" - ");
                        pr.append(i==activeIdx?"▶ ":"").append(steps[i]);
                    }
                    tvStep.setVisibility(View.VISIBLE);
                    tvStep.setTextColor(0xFF4B3FD1);
                    tvStep.setText(pr.toString());
                }
            }
            // 仅失败时展示失败原因；接口未给原因则整行隐藏
            if (isFail(raw) && it.get("failReason")!=null && !it.get("failReason").isEmpty()) {
                tvReason.setVisibility(View.VISIBLE);
                tvReason.setText("失败原因：" + it.get("failReason"));
            } else {
                tvReason.setVisibility(View.GONE);
            }
            return cv;
        }
    }
}

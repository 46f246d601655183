/*
 * Shows the plan catalogue of one carrier as a grid of cards. onCreate reads the carrier from the
 * "op" extra, wires the views and starts two independent requests. load() pages through the
 * product endpoint into all; once the last page arrives it filters all into shown by the carrier
 * text parsed from each plan name, merges enrichment, sorts and refreshes. loadEnriched() fills
 * enriched and copies its numbers into matching entries of all under underscore keys, so either
 * request may finish first. ZoneAdapter renders shown, and each card has cart, detail and compare
 * actions that update FavStore and the compare counter.
 */
package com.meltavik.sim;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 运营商专区：列出该运营商名下所有在售号卡套餐。
 * 数据来自 product 接口，按运营商过滤。
 */
public class OperatorZoneActivity extends BaseActivity {

    /**
     * Carrier filter; compared by equality with each plan's "operator" value. After onCreate it is
     * never empty.
     */
    private String op = "";
    /**
     * Shows loading, error and empty-result messages; it is visible whenever the grid is hidden.
     */
    private TextView tvState;
    private TextView tvCount;      // 结果数
    private TextView tvCmp;        // 对比入口
    /**
     * Hidden until every page has loaded and the filtered result is non-empty.
     */
    private NonScrollGridView gv;
    /**
     * Built in onCreate, after the spinner listener is attached; callbacks that call
     * notifyDataSetChanged depend on it existing by then.
     */
    private ZoneAdapter adapter;
    private Spinner spSort;

    // 全部套餐（按运营商过滤前的全集）
    private final List<HashMap<String, String>> all = new ArrayList<HashMap<String, String>>();
    // 当前展示的（该运营商 × 已排序）
    private final List<HashMap<String, String>> shown = new ArrayList<HashMap<String, String>>();

    // 排序 0=默认 1=月租低→高 2=月租高→低 3=流量高→低 4=通话高→低 5=权益时长长→短
    private int sortMode = 0;

    // 聚合数据 —— 按套餐 id 合并进 all[]
    private final List<HashMap<String, String>> enriched =
            new ArrayList<HashMap<String, String>>();

    /**
     * Captures the number before 元, e.g. "39元/月" gives "39". Used only on plan names, via
     * extractPrice.
     */
    private static final Pattern RE_PRICE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*元");
    /**
     * Captures the number before G, GB or Gb, e.g. "30GB通用" gives "30". extractFlow then appends
     * "G".
     */
    private static final Pattern RE_FLOW  = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*[Gg](?:[Bb])?");
    /**
     * Integer only: "100分钟" gives "100", and "1.5分钟" gives "5".
     */
    private static final Pattern RE_CALL  = Pattern.compile("(\\d+)\\s*分钟");

    /**
     * Net.initSsl runs before any request is issued. If the layout fails to load, the activity
     * finishes before any view lookup.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Net.initSsl(this);
        try {
            setContentView(R.layout.activity_zone);
        } catch (Exception e) {
            AppLog.e("Zone", "专区布局加载失败", e);
            finish();
            return;
        }
        String extra = getIntent().getStringExtra("op");
        // A missing or empty extra falls back to 移动, so the filter always has a carrier to match.
        op = extra != null ? extra : "";
        if (op.isEmpty()) op = "移动";
        tvState = findViewById(R.id.tvState);
        tvCount = findViewById(R.id.tvCount);
        tvCmp   = findViewById(R.id.tvCmp);
        gv      = findViewById(R.id.gvZone);
        ImageView imgOp   = findViewById(R.id.imgOp);
        TextView tvTitle  = findViewById(R.id.tvTitle);

        // 标题 + LOGO 都按当前运营商填充（安全兜底：LOGO 加载失败不拖垮页面）
        if (tvTitle != null) tvTitle.setText(op + "专区");
        if (imgOp != null) {
            // Carriers without their own logo get the 移动 logo from opLogo. If setting the image
            // throws, the view is hidden so the page still opens.
            try { imgOp.setImageResource(opLogo(op)); }
            catch (Throwable t) {
                AppLog.e("Zone", "LOGO 加载失败：" + op, t);
                imgOp.setVisibility(android.view.View.GONE);
            }
        }

        // 对比入口：初始文案 + 点击打开对比
        refreshCmpBar();
        // The compare dialog receives a MetaFinder backed by metaOf, so it can label ids using the
        // plans already loaded here.
        if (tvCmp != null) tvCmp.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // 带 MetaFinder 打开对比，关闭后刷新对比数与列表
                CompareUtil.show(OperatorZoneActivity.this, FavStore.cmpIds(OperatorZoneActivity.this),
                        new CompareUtil.MetaFinder() {
                            public String[] find(String id) { return metaOf(id); }
                        }, new Runnable() {
                            // Runs after the dialog closes. Removals made there must show up in
                            // the header count and in each card's compare icon.
                            public void run() { refreshCmpBar(); adapter.notifyDataSetChanged(); }
                        });
            }
        });

        // 排序下拉，切换后只重排本运营商过滤后的 shown[]；
        // 资源加载失败时不 finish，只隐藏下拉。
        spSort = findViewById(R.id.spSort);
        // Any exception while setting up the spinner hides it; sortMode then stays 0, the
        // catalogue order.
        if (spSort != null) try {
            ArrayAdapter<CharSequence> sortAd = ArrayAdapter.createFromResource(this,
                    R.array.zone_sort, android.R.layout.simple_spinner_item);
            sortAd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spSort.setAdapter(sortAd);
            spSort.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                // The spinner position becomes sortMode directly, so the entries of
                // R.array.zone_sort must follow the numbering given on sortMode.
                @Override public void onItemSelected(android.widget.AdapterView<?> p, android.view.View v,
                                                     int pos, long id) {
                    // Mode 0 rebuilds shown from all, so the default gives the server's order.
                    sortMode = pos;
                    applySort();
                    adapter.notifyDataSetChanged();
                    // The count is refreshed because mode 0 rebuilds shown from all.
                    updateCount();
                }
                @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
            });
        } catch (Exception e) { spSort.setVisibility(android.view.View.GONE); }

        adapter = new ZoneAdapter();
        if (gv != null) {
            // The column count is computed once here and is not recomputed later.
            gv.setNumColumns(computeColumns());
            gv.setAdapter(adapter);
            gv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view,
                                                  int position, long id) {
                    // A click can arrive after shown has been rebuilt, so stale positions are
                    // ignored.
                    if (position < 0 || position >= shown.size()) return;
                    HashMap<String, String> h = shown.get(position);
                    if (h == null) return;
                    Bundle bb = new Bundle();
                    bb.putString("product_id", h.get("product_id"));
                    bb.putString("product_image", h.get("product_image"));
                    bb.putString("product_name", h.get("product_name"));
                    bb.putString("product_link", h.get("product_link"));
                    // Adds the on-screen centre of the tapped cell, so the detail page knows where
                    // the tap happened.
                    putTap(bb, view);
                    go(ProductActivity.class, bb);
                }
            });
        }

        findViewById(R.id.btnBack).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { finish(); }
        });

        AppLog.step("Zone", "进入「" + op + "」专区", "把该运营商在售号卡集中展示，方便用户按运营商挑选");

        // The two requests run independently. fetchPage merges enrichment again after its last
        // page, and loadEnriched re-sorts when it returns, so the result is merged whichever
        // finishes first.
        load();
        loadEnriched();   // 后台拉聚合数据，回来后就地合并+重排
    }

    /** 后台拉取聚合数据；失败只记日志 */
    private void loadEnriched() {
        // Merging only adds fields to existing maps, so the list is re-sorted and redrawn, but
        // updateCount is not called.
        new Api(this).enriched(new Net.Cb() {
            public void ok(String resp) {
                parseEnriched(resp);
                applyEnriched();          // 仅就地补字段（同 id 匹配），不重拉清单
                applySort();
                adapter.notifyDataSetChanged();
            }
            // A failure only logs. Sorting then falls back to the values parsed from plan names.
            public void err(String msg) { AppLog.e("Zone", "专区聚合数据加载失败: " + msg); }
        });
    }

    /** 解析 enriched 响应：兼容 data.items/list 与裸数组；提取 id 与各字段 */
    private void parseEnriched(String resp) {
        // Cleared first so a repeated response replaces the old entries rather than adding to
        // them.
        enriched.clear();
        String arr = Net.get(resp, "data");
        // With no "data" field the whole response is searched. For {"data":{"list":[...]}} the
        // list is used; for a top-level [...] the response itself becomes the array.
        if (arr == null) arr = resp;
        String a = Net.get(arr == null ? "" : arr, "items");
        if (a == null) a = Net.get(arr == null ? "" : arr, "list");
        if ((a == null) && arr != null && arr.trim().startsWith("[")) a = arr;
        if (a == null) return;
        for (String o : Net.splitArray(a)) {
            HashMap<String, String> m = new HashMap<String, String>();
            // Net.pick receives alternative key names; the resulting id is matched against
            // product_id in applyEnriched.
            m.put("id", Net.pick(o, "id", "product_id", "productId"));
            String v;
            // firstNumStr reduces text such as "30GB" to "30". Absent values leave the key out
            // entirely, so copyNum skips them later.
            v = firstNumStr(Net.pick(o, "flow", "current"));
            if (v != null) m.put("flow", v);
            v = firstNumStr(Net.pick(o, "call", "telephone"));
            if (v != null) m.put("call", v);
            v = firstNumStr(Net.pick(o, "benefitMonths", "ltime"));
            if (v != null) m.put("benefitMonths", v);
            v = firstNumStr(Net.pick(o, "monthly", "current_monthly", "rent"));
            if (v != null) m.put("monthly", v);
            // The benefit text is kept raw because toMonths looks inside it for 长期 or for "N年".
            String bn = Net.pick(o, "benefit");
            if (bn != null) m.put("benefit", bn);
            enriched.add(m);
        }
        AppLog.i("Zone", "专区聚合数据 " + enriched.size() + " 条");
    }

    /**
     * 把聚合数据按 id 合并进 all[]（仅当 enriched 非空）。
     * 合并后 all[] 元素多出：_flow/_call/_months/_rent/_benefit 字段；
     * applySort() 据此排序。id 匹配不到的套餐保持原状不变。
     */
    private void applyEnriched() {
        // With nothing fetched there is nothing to merge, and fields merged earlier stay in place.
        if (enriched.isEmpty()) return;
        java.util.HashMap<String, HashMap<String,String>> byId =
                new java.util.HashMap<String, HashMap<String,String>>();
        for (HashMap<String, String> m : enriched) {
            String id = m.get("id");
            // If an id appears more than once, the later entry replaces the earlier one.
            if (id != null && !id.isEmpty()) byId.put(id, m);
        }
        // Writes into the same map objects that shown holds, so shown sees the new fields without
        // being rebuilt.
        for (HashMap<String, String> h : all) {
            HashMap<String, String> m = byId.get(h.get("product_id"));
            if (m == null) continue;
            // Destination keys carry an underscore, so price, general_flow and call_minute, which
            // the cards display, are never overwritten.
            copyNum(m, h, "flow", "_flow");
            copyNum(m, h, "call", "_call");
            copyNum(m, h, "benefitMonths", "_months");
            copyNum(m, h, "monthly", "_rent");
            String bn = m.get("benefit");
            if (bn != null && !bn.isEmpty()) h.put("_benefit", bn);
        }
    }

    /** 从聚合 map 取 srcKey；非空则写到套餐 map 的 dstKey */
    private static void copyNum(HashMap<String, String> src, HashMap<String, String> dst,
                                String srcKey, String dstKey) {
        String v = src.get(srcKey);
        // Missing or empty values are skipped, so an earlier merged value is not replaced with
        // nothing.
        if (v == null || v.isEmpty()) return;
        dst.put(dstKey, v);
    }

    /** 从文本里提取第一段连续数字串(含小数) */
    private static String firstNumStr(String txt) {
        if (txt == null) return null;
        // "约1.5GB" gives "1.5"; text containing no digits gives null.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+(?:\\.\\d+)?").matcher(txt);
        return m.find() ? m.group() : null;
    }

    /** 按每列约 200dp 计算列数，限定在 2~4 列 */
    private int computeColumns() {
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width in dp divided by 200. Example: 1080 px at density 2.75 is 392 dp, which gives 1
        // and is raised to 2; 1200 dp gives 6, which is capped at 4.
        int dp = (int) (dm.widthPixels / dm.density);
        int c = dp / 200;
        if (c < 2) c = 2;
        if (c > 4) c = 4;
        return c;
    }

    /** 结果数刷新（shown.size() 已是该运营商子集） */
    private void updateCount() {
        if (tvCount != null) tvCount.setText(shown.size() + " 个套餐");
    }

    /** 按 sortMode 对 shown[] 就地排序：优先用聚合字段，缺失时退回本地解析的字段。
     *  权益时长排序见 toMonths()。 */
    private void applySort() {
        // Mode 0 re-filters all in catalogue order with the same carrier test as fetchPage, so it
        // undoes earlier sorts.
        if (sortMode == 0) { shown.clear(); for (HashMap<String, String> h : all) if (op.equals(h.get("operator"))) shown.add(h); }
        else if (sortMode == 1) java.util.Collections.sort(shown, new java.util.Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                return Double.compare(toNum(a, "_rent", "price"), toNum(b, "_rent", "price"));
            } });
        else if (sortMode == 2) java.util.Collections.sort(shown, new java.util.Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                // Operands are swapped to sort descending. last() maps a missing value to -1, so
                // those plans still end up last instead of first.
                return Double.compare(last(toNum(b, "_rent", "price")), last(toNum(a, "_rent", "price")));
            } });
        else if (sortMode == 3) java.util.Collections.sort(shown, new java.util.Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                // _flow holds bare digits, while general_flow looks like "30G"; toNum reads both
                // as 30.
                return Double.compare(last(toNum(b, "_flow", "general_flow")), last(toNum(a, "_flow", "general_flow")));
            } });
        else if (sortMode == 4) java.util.Collections.sort(shown, new java.util.Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                return Double.compare(last(toNum(b, "_call", "call_minute")), last(toNum(a, "_call", "call_minute")));
            } });
        else if (sortMode == 5) java.util.Collections.sort(shown, new java.util.Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                // toMonths returns -1 when nothing can be derived, so those plans go last. Any
                // sortMode above 5 leaves shown as it is.
                return Double.compare(toMonths(b), toMonths(a));      // 大值排前
            } });
    }

    /** 依次取 keys 中第一个含数字的值；都没有时返回 Double.MAX_VALUE */
    private static double toNum(HashMap<String, String> h, String... keys) {
        // Keys are tried in order. A key that is empty, has no digits or fails to parse moves on
        // to the next one; "¥39.9" reads as 39.9.
        if (h == null) return Double.MAX_VALUE;
        for (String k : keys) {
            String v = h.get(k);
            if (v == null || v.isEmpty()) continue;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+(?:\\.\\d+)?").matcher(v);
            if (m.find()) try { return Double.parseDouble(m.group()); }
            catch (Exception ignored) {}
        }
        return Double.MAX_VALUE;
    }

    /** 高→低排序用：缺失值（MAX_VALUE）按 -1 算，排到末尾 */
    private static double last(double v) { return v == Double.MAX_VALUE ? -1 : v; }

    /** 权益时长换算成月：优先 _months；其次 benefit 含"长期"=240(20年)，或抽"N年"→N*12；最后名称含"长期/终身/永久"=240 */
    private static double toMonths(HashMap<String, String> h) {
        if (h == null) return -1;
        // A missing or zero month count falls through to the text checks.
        double m = toNum(h, "_months");
        if (m != Double.MAX_VALUE && m > 0) return m;
        String b = h.get("_benefit");
        if (b != null && b.contains("长期")) return 240;
        // An absent benefit is matched as an empty string. "赠送2年" gives 2 × 12 = 24.
        java.util.regex.Matcher ym = java.util.regex.Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*年")
                .matcher(b == null ? "" : b);
        if (ym.find()) try { return Double.parseDouble(ym.group(1)) * 12; }
        catch (Exception ignored) {}
        String nm = h.get("product_name");
        // The plan name is checked last, after both benefit fields; the same three markers there
        // map to 240.
        if (nm != null && (nm.contains("长期") || nm.contains("终身") || nm.contains("永久"))) return 240;
        return -1;   // 名称/描述里啥也没写 → 排末
    }

    /** 拉取套餐目录，结果落到 all[]→过滤到 op→applySort()→shown[]→adapter 刷新 */
    private void load() {
        // Shows the loading text and hides the grid until the final page has been handled.
        if (tvState != null) { tvState.setText("正在加载套餐…"); tvState.setVisibility(android.view.View.VISIBLE); }
        if (gv != null) gv.setVisibility(android.view.View.GONE);
        // Both lists are cleared so a reload does not duplicate plans; paging always starts at
        // page 1.
        all.clear(); shown.clear(); fetchPage(1);
    }

    private void fetchPage(final int page) {
        // Requests 20 items per page. Pages are fetched one after another, each from the previous
        // page's callback.
        new Api(this).product(page, 20, new Net.Cb() {
            public void ok(String resp) {
                parse(resp);
                int tp = parseTotalPage(resp);
                // With totalPage 3, pages 1 and 2 recurse and only page 3 reaches the filtering
                // below.
                if (page < tp) { fetchPage(page + 1); return; }
                // 全部拉完后按运营商过滤：全集 all[] → 该运营商子集 shown[]
                shown.clear();
                for (HashMap<String, String> h : all) {
                    if (op.equals(h.get("operator"))) shown.add(h);
                }
                // Merges enrichment that may have arrived while pages were still loading.
                applyEnriched();
                applySort();
                if (adapter != null) adapter.notifyDataSetChanged();
                updateCount();
                // An empty result names the carrier in the state text instead of showing an empty
                // grid.
                if (shown.isEmpty()) {
                    if (tvState != null) { tvState.setText("「" + op + "」专区暂无可办套餐"); tvState.setVisibility(android.view.View.VISIBLE); }
                    if (gv != null) gv.setVisibility(android.view.View.GONE);
                } else {
                    if (tvState != null) tvState.setVisibility(android.view.View.GONE);
                    if (gv != null) gv.setVisibility(android.view.View.VISIBLE);
                }
            }
            public void err(String msg) {
                // A failure on any page stops paging and shows the message; the grid stays hidden.
                if (tvState != null) { tvState.setText("加载失败：" + msg); tvState.setVisibility(android.view.View.VISIBLE); }
            } });
    }

    /** 解析套餐列表：兼容 data.items/list/records、data 裸数组与顶层 items */
    private void parse(String resp) {
        // Lookup order: data.items, data.list, data.records, data itself when it is a bare array,
        // and finally a top-level items.
        String data = Net.get(resp, "data");
        String arr = null;
        if (data != null) {
            arr = Net.get(data, "items"); if (arr == null) arr = Net.get(data, "list");
            if (arr == null) arr = Net.get(data, "records");
            if (arr == null && data.trim().startsWith("[")) arr = data;
        }
        if (arr == null) arr = Net.get(resp, "items");
        if (arr == null) return;
        for (String o : Net.splitArray(arr)) {
            HashMap<String, String> m = new HashMap<String, String>();
            m.put("product_id", Net.pick(o, "product_id", "goods_id", "productId", "id", "goodsId"));
            String nm = Net.pick(o, "product_name", "goods_name", "productName", "name", "title", "goodsName"); m.put("product_name", nm);
            m.put("product_image", Net.pick(o, "product_image", "goods_img", "goodsImg", "mainPic", "image", "img", "pic", "thumb", "thumb_img"));
            m.put("product_link", Net.pick(o, "product_link", "goods_link", "link", "url"));
            // The price comes from the name first, then from rent-like fields, and defaults to "".
            // A card with an empty price shows 价格详询.
            String price = extractPrice(nm); if (price == null) price = Net.pick(o, "monthly", "current_monthly", "rent"); if (price == null) price = ""; m.put("price", price);
            // The carrier comes only from the name; a name without a known carrier gets "" and
            // never matches op.
            m.put("operator", extractOperator(nm));
            m.put("general_flow", extractFlow(nm));
            m.put("call_minute", extractCall(nm));
            all.add(m);
        }
    }

    private int parseTotalPage(String resp) {
        String data = Net.get(resp, "data");
        if (data != null) {
            String pi = Net.get(data, "pageInfo");
            if (pi != null) {
                String tp = Net.get(pi, "totalPage");
                // A non-positive or unparsable totalPage becomes 1, so paging always ends.
                if (tp != null) { try { int v = Integer.parseInt(tp.trim()); return v > 0 ? v : 1; } catch (Exception e) { return 1; } }
            }
        }
        return 1;
    }

    private static String extractPrice(String n) { if (n == null) return null; Matcher m = RE_PRICE.matcher(n); return m.find() ? m.group(1) : null; }
    /**
     * The order of checks decides ties: a name containing both 广电 and 移动 counts as 广电.
     */
    private static String extractOperator(String n) { if (n == null) return ""; if (n.contains("广电")) return "广电"; if (n.contains("移动")) return "移动"; if (n.contains("联通")) return "联通"; if (n.contains("电信")) return "电信"; if (n.contains("物联网")) return "物联网"; return ""; }
    private static String extractFlow(String n) { if (n == null) return ""; Matcher m = RE_FLOW.matcher(n); return m.find() ? (m.group(1) + "G") : ""; }
    private static String extractCall(String n) { if (n == null) return ""; Matcher m = RE_CALL.matcher(n); return m.find() ? (m.group(1) + "分钟") : ""; }

    /**
     * Unknown or empty carriers get the generic badge background.
     */
    private static int opBadgeBg(String op) {
        if ("移动".equals(op)) return R.drawable.bg_badge_yd;
        if ("联通".equals(op)) return R.drawable.bg_badge_lt;
        if ("电信".equals(op)) return R.drawable.bg_badge_dx;
        if ("广电".equals(op)) return R.drawable.bg_badge_gd;
        if ("物联网".equals(op)) return R.drawable.bg_badge_wl;
        return R.drawable.bg_badge_op;
    }

    /** 官方 LOGO：按运营商返回对应 drawable，未知运营商用移动的 LOGO */
    private static int opLogo(String op) {
        if ("移动".equals(op)) return R.drawable.logo_yd;
        if ("联通".equals(op)) return R.drawable.logo_lt;
        if ("电信".equals(op)) return R.drawable.logo_dx;
        if ("广电".equals(op)) return R.drawable.logo_gd;
        return R.drawable.logo_yd;
    }

    // 被点视图的屏幕中心坐标 → 以 tapX/tapY 传给详情页
    private void putTap(Bundle bb, android.view.View v) {
        // Example: a view at (100, 300) that is 200 × 400 gives tapX 200 and tapY 500.
        if (v == null) return;
        int[] loc = new int[2]; v.getLocationOnScreen(loc);
        bb.putInt("tapX", loc[0] + v.getWidth() / 2);
        bb.putInt("tapY", loc[1] + v.getHeight() / 2);
    }

    // 向卡片内嵌的 tagRow 追加一个小标签
    private void addTag(LinearLayout row, String text) {
        // Empty values are skipped, so a plan without flow or call data shows no blank tag.
        if (text == null || text.isEmpty() || row == null) return;
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(10); t.setTextColor(getResources().getColor(R.color.accent));
        t.setBackgroundResource(R.drawable.bg_tag); t.setPadding(dp(5), dp(2), dp(5), dp(2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(4); t.setLayoutParams(lp); row.addView(t);
    }
    /**
     * Rounds to the nearest pixel: dp(5) at density 2.75 is 13.75, which becomes 14.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /** 顶部对比入口累计数刷新 */
    private void refreshCmpBar() {
        // The count is read from FavStore each time, so it reflects changes made on other screens.
        if (tvCmp != null) tvCmp.setText("对比 " + FavStore.cmpIds(this).size());
    }

    private static String str(String s) { return s == null ? "" : s; }

    /** 从 all(全量)/shown(当前运营商) 按 product_id 取对比元信息 */
    private String[] metaOf(String id) {
        // Returns id, name, image, price, flow, call and benefit in that order, with nulls turned
        // into "". Returns null for an id not found in these lists.
        for (HashMap<String, String> h : all) {
            if (id != null && id.equals(h.get("product_id")))
                return new String[]{id, str(h.get("product_name")), str(h.get("product_image")),
                        str(h.get("price")), str(h.get("general_flow")), str(h.get("call_minute")), str(h.get("_benefit"))};
        }
        for (HashMap<String, String> h : shown) {
            if (id != null && id.equals(h.get("product_id")))
                return new String[]{id, str(h.get("product_name")), str(h.get("product_image")),
                        str(h.get("price")), str(h.get("general_flow")), str(h.get("call_minute")), str(h.get("_benefit"))};
        }
        return null;
    }

    /** 加入/移出对比；加入成功则同步 meta 供对比页使用 */
    private void onCmpTapped(String id, HashMap<String, String> h) {
        // Read before the toggle, so a removal can be told apart from an add that toggleCmp
        // refused.
        boolean wasIn = FavStore.isCmp(OperatorZoneActivity.this, id);
        boolean ok = FavStore.toggleCmp(OperatorZoneActivity.this, id);
        if (wasIn) {
            Toast.makeText(OperatorZoneActivity.this, "已移出对比", Toast.LENGTH_SHORT).show();
        } else if (!ok) {
            Toast.makeText(OperatorZoneActivity.this,
                    "最多同时对比 4 个套餐", Toast.LENGTH_SHORT).show();
        } else {
            // Meta is stored only after a successful add, for the compare page to use.
            FavStore.putMeta(OperatorZoneActivity.this, id,
                    h.get("product_name"), h.get("product_image"),
                    h.get("price"), h.get("general_flow"), h.get("call_minute"), h.get("_benefit"));
            int n = FavStore.cmpIds(OperatorZoneActivity.this).size();
            Toast.makeText(OperatorZoneActivity.this,
                    n >= 2 ? "已加入对比（" + n + " 个），点顶部「对比」查看" : "已加入对比，再选一个就能对比",
                    Toast.LENGTH_SHORT).show();
        }
        refreshCmpBar();
        // Redraws all cards so this card's compare icon switches state.
        adapter.notifyDataSetChanged();
    }

    /** 运营商专区网格适配器 */
    private class ZoneAdapter extends BaseAdapter {
        /**
         * Backed directly by shown, so every change to shown must be followed by
         * notifyDataSetChanged.
         */
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int i) { return shown.get(i); }
        /**
         * The position doubles as the id; ids are not stable across re-sorts.
         */
        @Override public long getItemId(int i) { return i; }
        @Override public android.view.View getView(int pos, android.view.View convertView, ViewGroup parent) {
            // A bind for a position that is no longer valid returns an empty view instead of
            // throwing.
            if (pos < 0 || pos >= shown.size()) return new android.view.View(OperatorZoneActivity.this);
            // Recycled cells are reused, so every field below is reset on each bind.
            if (convertView == null) convertView = getLayoutInflater().inflate(R.layout.item_product, parent, false);
            final HashMap<String, String> h = shown.get(pos);
            TextView tvName = convertView.findViewById(R.id.name);
            TextView tvPrice = convertView.findViewById(R.id.price);
            TextView tvUnit = convertView.findViewById(R.id.priceUnit);
            ImageView img = convertView.findViewById(R.id.img);
            LinearLayout tagRow = convertView.findViewById(R.id.tagRow);
            TextView badgeOp = convertView.findViewById(R.id.badgeOp);
            TextView badgeRec = convertView.findViewById(R.id.badgeRec);
            TextView btnAdd = convertView.findViewById(R.id.btnAdd);
            TextView btnDet = convertView.findViewById(R.id.btnDetail);

            if (tvName != null) tvName.setText(h.get("product_name"));
            if (badgeOp != null) {
                String o = h.get("operator");
                if (o != null && !o.isEmpty()) { badgeOp.setVisibility(android.view.View.VISIBLE); badgeOp.setText(o); badgeOp.setBackgroundResource(opBadgeBg(o)); }
                else badgeOp.setVisibility(android.view.View.GONE);
            }
            if (badgeRec != null) badgeRec.setVisibility(android.view.View.GONE);

            // 把流量/通话标签渲染到卡片内嵌 tagRow
            if (tagRow != null) {
                // Cleared first, or a recycled card would keep the previous plan's tags.
                tagRow.removeAllViews();
                addTag(tagRow, h.get("general_flow"));
                addTag(tagRow, h.get("call_minute"));
            }

            String price = h.get("price");
            if (tvPrice != null) {
                if (price != null && !price.isEmpty()) { tvPrice.setText("¥" + price); if (tvUnit != null) tvUnit.setText("/月"); }
                else { tvPrice.setText("价格详询"); if (tvUnit != null) tvUnit.setText(""); }
            }
            if (img != null) {
                // Clears the old bitmap so a recycled card does not show the previous image while
                // the new one loads.
                img.setImageBitmap(null);
                String url = h.get("product_image");
                // Only values starting with "http" are loaded; others leave the image empty.
                if (url != null && url.startsWith("http")) ImageLoader.load(img, url);
            }

            // A new listener is created on each bind so it captures this position's plan rather
            // than the one previously bound to the recycled view.
            android.view.View.OnClickListener open = new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    Bundle bb = new Bundle();
                    bb.putString("product_id", h.get("product_id"));
                    bb.putString("product_image", h.get("product_image"));
                    bb.putString("product_name", h.get("product_name"));
                    bb.putString("product_link", h.get("product_link"));
                    putTap(bb, v);
                    go(ProductActivity.class, bb);
                } };
            if (btnAdd != null) btnAdd.setOnClickListener(new android.view.View.OnClickListener() {
                // Adds this plan's map to the cart and refreshes the cart badge.
                @Override public void onClick(android.view.View v) { Cart.add(OperatorZoneActivity.this, h); updateCartBadge(); Toast.makeText(OperatorZoneActivity.this, "已加入购物车", Toast.LENGTH_SHORT).show(); } });
            if (btnDet != null) btnDet.setOnClickListener(open);
            convertView.setOnClickListener(open);

            // 对比开关：按是否已在对比中切换样式
            final String pid = h.get("product_id");
            ImageView btnCmp = convertView.findViewById(R.id.btnCmp);
            if (btnCmp != null) {
                boolean isC = FavStore.isCmp(OperatorZoneActivity.this, pid);
                // In compare: highlighted background with a white tint. Otherwise: plain
                // background with a grey tint.
                btnCmp.setBackgroundResource(isC ? R.drawable.bg_circle_tool_on : R.drawable.bg_circle_tool);
                btnCmp.setColorFilter(isC ? 0xFFFFFFFF : 0xFF8B8CA3, android.graphics.PorterDuff.Mode.SRC_IN);
                btnCmp.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) { onCmpTapped(pid, h);
                    } });
            }
            return convertView;
        }
    }
}

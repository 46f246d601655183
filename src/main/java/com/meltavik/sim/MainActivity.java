/*
 * Home screen of a phone-plan catalogue: it pages through the product list from the server, keeps
 * every parsed plan in all, and shows a filtered, sorted view of it in shown through a grid
 * adapter. A cached JSON snapshot is rendered first on cold start and replaced when page 1 of a
 * fresh fetch arrives, while the loadGen counter discards callbacks from superseded loads. A
 * second background request fills enriched with per-plan benefit, location, shipping and numeric
 * fields, which applyEnriched copies onto matching plans under underscore keys. Search text,
 * filter chips and the sort sheet all feed applyFilter, which rebuilds shown, sorts it and
 * refreshes the grid. Cards also drive cart adds, a compare list of up to four plans and
 * navigation to detail pages.
 */
package com.meltavik.sim;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BaseActivity {

    private NonScrollGridView gvProducts;
    private TextView tvState, tvCmp, tvCacheTag, tvSort;
    private EditText etSearch;

    /** 筛选数据未就绪时弹出的加载框 */
    private final LoadingPopup filterLoading = new LoadingPopup();

    /** 排序方式（0=默认 1=流量↓ 2=通话↓ 3=月租↑ 4=优惠期↓） */
    private static final String[] SORT_OPTS =
            {"默认排序", "流量从高到低", "通话从多到少", "月租从低到高", "优惠期从长到短"};

    /**
     * When non-null, applyFilter keeps only plans whose operator contains this text;
     * resetAllFilters sets it back to null.
     */
    private String currentCat = null;

    /** 省级行政区划代码 → 省名 */
    private static final HashMap<String, String> CODE2NAME = new HashMap<String, String>();
    static {
        // Each pair is a six-digit province code and its display name; provinceName looks codes up
        // here and falls back to matching the first two digits.
        String[][] p = {
            {"110000","北京"},{"120000","天津"},{"130000","河北"},{"140000","山西"},{"150000","内蒙古"},
            {"210000","辽宁"},{"220000","吉林"},{"230000","黑龙江"},{"310000","上海"},{"320000","江苏"},
            {"330000","浙江"},{"340000","安徽"},{"350000","福建"},{"360000","江西"},{"370000","山东"},
            {"410000","河南"},{"420000","湖北"},{"430000","湖南"},{"440000","广东"},{"450000","广西"},
            {"460000","海南"},{"500000","重庆"},{"510000","四川"},{"520000","贵州"},{"530000","云南"},
            {"540000","西藏"},{"610000","陕西"},{"620000","甘肃"},{"630000","青海"},{"640000","宁夏"},
            {"650000","新疆"},{"710000","中国台湾"},{"810000","中国香港"},{"820000","中国澳门"}
        };
        for (int i = 0; i < p.length; i++) CODE2NAME.put(p[i][0], p[i][1]);
    }

    /**
     * Inflated from view_filter_bar in setupFilters and inserted after filterAnchor;
     * updateFilterBar hides it while enriched is still empty.
     */
    private View filterBar;
    private TextView fbBenefit, fbLocation, fbShip, fbReset, tvFilterInfo;

    /** 当前筛选值（null/0 = 该维度「全部」） */
    private String fBenefit = null;   // 选中的优惠期
    private String fLocation = null;  // 选中的号卡归属地（聚合数据原值）
    private String fShip = null;      // 选中的可寄往地（省名）
    /**
     * Index into SORT_OPTS; 0 keeps the order plans were parsed in, because sortList returns early
     * for it.
     */
    private int fSort = 0;            // 排序方式

    /** 聚合筛选数据：每项含 id / benefit / benefitMonths / isLong / location / shipProvinces / monthly */
    private final java.util.List<HashMap<String, String>> enriched =
            new java.util.ArrayList<HashMap<String, String>>();

    /**
     * Reads shown directly, so every change to shown has to be followed by notifyDataSetChanged
     * for the grid to match.
     */
    private ItemAdapter adapter;

    /** 全量数据（补全后的），用列表过滤，不每次重拉网络 */
    private final List<HashMap<String, String>> all = new ArrayList<HashMap<String, String>>();
    /** 当前展示的（过滤后） */
    private final List<HashMap<String, String>> shown = new ArrayList<HashMap<String, String>>();
    /** 冷启动用缓存先渲染时置 true，首个后台页到达再替换 all，防闪烁 */
    private boolean pendingReplace = false;
    /**
     * Example: a retry tap calls load again, moving loadGen from 1 to 2; a page response that
     * captured gen 1 then returns early without touching all.
     */
    private int loadGen = 0;   // load() 每次加一；旧一轮 fetchPage 的回调作废

    // 从套餐名中提取月租 / 流量 / 通话
    private static final Pattern RE_PRICE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*元");
    /**
     * Group 1 is the number before G, g, GB or Gb; extractFlow appends a plain G, so "100GB"
     * becomes "100G".
     */
    private static final Pattern RE_FLOW  = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*[Gg](?:[Bb])?");
    /**
     * Only whole numbers of minutes are captured, e.g. "300分钟" yields "300".
     */
    private static final Pattern RE_CALL  = Pattern.compile("(\\d+)\\s*分钟");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化 SSL
        Net.initSsl(this);
        Api.syncDomains(this);          // 同步接口域名
        RemoteConfig.refresh(this);     // 拉动态配置
        HotUpdate.check(this);          // 检查热更新
        OrderTrack.start(this);         // 开启办理进度追踪
        AppLog.step("Main", "应用启动，拉取首页套餐", "让用户一进 App 就能看到可办理的号卡");
        // The layout has to be set before any of the findViewById calls below, which would
        // otherwise return null.
        setContentView(R.layout.activity_main);

        gvProducts = findViewById(R.id.gvProducts);
        tvState = findViewById(R.id.tvState);
        etSearch = findViewById(R.id.etSearch);

        // 顶栏「扫一扫」按钮：进入扫码页（由它申请相机权限）
        View btnScan = findViewById(R.id.btnScan);
        // The scan button is optional in the layout, so its listener is attached only when the
        // view exists.
        if (btnScan != null) {
            btnScan.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppLog.step("Main", "点击扫一扫", "进入扫码页（由它申请相机权限）");
                    android.content.Intent it = new android.content.Intent(MainActivity.this, ScanActivity.class);
                    startActivity(it);
                }
            });
        }

        adapter = new ItemAdapter();
        gvProducts.setAdapter(adapter);
        gvProducts.setNumColumns(computeColumns());
        // The position indexes shown rather than all, because the adapter serves shown; the tapped
        // view's screen centre is passed along through putTap.
        gvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                HashMap<String, String> item = shown.get(position);
                if (item == null) return;
                Bundle b = new Bundle();
                b.putString("product_id", item.get("product_id"));
                b.putString("product_image", item.get("product_image"));
                b.putString("product_name", item.get("product_name"));
                b.putString("product_link", item.get("product_link"));
                putTap(b, v);                              // 传入点击位置
                go(ProductActivity.class, b);
            }
        });

        // Tapping the state text reruns load, which is what makes the 点击此处重试 messages set by
        // fetchPage work.
        tvState.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { load(); }
        });

        // 快速对比条
        tvCmp = findViewById(R.id.tvCmp);
        tvCacheTag = findViewById(R.id.tvCacheTag);
        tvSort = findViewById(R.id.tvSort);
        if (tvSort != null) {
            tvSort.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openSheet("sort"); }
            });
        }
        // 在「对比」旁动态加一枚「办理进度」胶囊，点开进度页
        if (tvCmp != null && tvCmp.getParent() instanceof LinearLayout) {
            final LinearLayout bar = (LinearLayout) tvCmp.getParent();
            final TextView ent = new TextView(this);
            ent.setId(R.id.tvEnt);
            ent.setBackgroundResource(R.drawable.bg_chip);
            ent.setPadding(dp(12), dp(6), dp(12), dp(6));
            ent.setTextSize(12.5f);
            ent.setTypeface(null, android.graphics.Typeface.BOLD);
            ent.setTextColor(0xFF5B5E72);
            LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            elp.leftMargin = dp(8);
            ent.setLayoutParams(elp);
            ent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent it = new Intent(MainActivity.this, OrderTrackActivity.class);
                    startActivity(it);
                }
            });
            bar.addView(ent, bar.indexOfChild(tvCmp) + 1);      // 紧跟「对比」右侧
            refreshTrackChip(ent);
        }
        if (tvCmp != null) {
            tvCmp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    java.util.List<String> ids = FavStore.cmpIds(MainActivity.this);
                    // Comparing needs at least two ids; with zero or one, a hint toast tells the
                    // user what to do and the popup is not opened.
                    if (ids.size() < 2) {
                        Toast.makeText(MainActivity.this,
                                ids.size() == 0 ? "点卡片右上角 ▮▮ 把套餐加入对比" : "再选一个套餐就能对比了",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showCompare(ids);
                }
            });
            // A long press empties the compare list, then refreshes the count chip and the grid so
            // every card's ▮▮ button redraws as off.
            tvCmp.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    FavStore.clearCmp(MainActivity.this);
                    refreshFavBar(); adapter.notifyDataSetChanged();
                    Toast.makeText(MainActivity.this, "已清空对比", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
        refreshFavBar();

        // 底部导航：当前是 首页(tabHome)，其余切页
        setupNav(R.id.tabHome);
        // 热更新应用后通知本页重拉套餐列表
        UpdateHelper.setReloadHook(new Runnable() {
            public void run() { load(); }
        });
        findViewById(R.id.tabOrder).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { switchTab(OrderQueryActivity.class); }
        });
        findViewById(R.id.tabCart).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { switchTab(CartActivity.class); }
        });
        findViewById(R.id.tabSettings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { switchTab(SettingsActivity.class); }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                applyFilter(s.toString().trim());
            }
        });

        wireGank();    // 首页四宫格入口 + 四运营商专区
        setupFilters();  // 筛选胶囊（优惠期/归属地/可寄往/重置）→ 触发本地过滤
        // load runs before loadEnriched, but either response may land first; both paths call
        // applyEnriched, so the underscore fields reach the plans whichever order they arrive in.
        load();         // 先拉首页
        loadEnriched(); // 后台加载聚合筛选数据（拉完后重过滤一次）
        // 深链打开卡板：zhishisim://p/<pid>，直达套餐办理页
        handleDeepLink(getIntent());
        // 手机号绑定检查：已绑定直进；未绑定弹窗，可跳过
        PhoneGate.ensure(this, null, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCartBadge();   // 只换角标，不刷图
        // 进度 chip：回到首页刷新进行中数量
        android.view.View chip = findViewById(R.id.tvEnt);
        if (chip instanceof TextView) refreshTrackChip((TextView) chip);
        // sUpdateChecked is static, so the check runs once per process even when this activity is
        // recreated and resumed again.
        if (!sUpdateChecked) { sUpdateChecked = true; checkUpdateAuto(); }   // 启动后台查新版（只查一次）
    }

    /** 自动查新版在进程内只执行一次 */
    private static boolean sUpdateChecked = false;

    /** 启动后台静默查新版（仅有新版才弹窗；用户已忽略的非强制版本不再弹） */
    private void checkUpdateAuto() {
        CheckUpdate.check(this, new CheckUpdate.Cb() {
            public void onUpdate(String version, String apk, String note, String log, boolean hot, int code, boolean needFullUpdate) {
                // When no full update is needed and the user already dismissed this build code,
                // nothing is shown.
                if (!needFullUpdate && UpdateHelper.isDismissed(MainActivity.this, code)) return;
                UpdateHelper.show(MainActivity.this, version, apk, note, log, hot, code, needFullUpdate);
            }
            public void onLatest(String cur) { /* 已是最新：不打扰 */ }
        });
    }

    /** 深链 zhishisim://p/<pid>（亦兼容 ?pid=/?p=）→ 直开对应套餐办理页；无则忽略 */
    private void handleDeepLink(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        android.net.Uri u = intent.getData();
        if (!"zhishisim".equals(u.getScheme())) return;
        String pid = u.getQueryParameter("p");
        if (pid == null || pid.isEmpty()) pid = u.getQueryParameter("pid");
        if (pid == null || pid.isEmpty()) {      // 取路径中的全部数字
            String path = u.getPath();
            if (path != null) pid = path.replaceAll("[^0-9]", "");
        }
        // A path with no digits leaves an empty string, so the link is ignored.
        if (pid == null) pid = "";
        if (pid.isEmpty()) return;
        AppLog.step("Main", "深链打开卡板 " + pid, "从专属下载页安装后直达套餐办理页");
        Bundle b = new Bundle();
        b.putString("product_id", pid);
        go(ProductActivity.class, b);
    }

    /** 重置所有筛选（触发本地过滤） */
    private void resetAllFilters() {
        // Unlike the reset chip, this also clears the category and the search box; setText("")
        // fires the text watcher, which runs applyFilter once before the explicit call below.
        currentCat = null;
        fBenefit = null; fLocation = null; fShip = null; fSort = 0;
        if (etSearch != null) etSearch.setText("");
        updateFilterBar();
        applyFilter("");
        gvProducts.smoothScrollToPosition(0);
    }

    /** 按屏宽每 200dp 一列，限制在 2~5 列 */
    private int computeColumns() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: a 411dp-wide screen gives 2 columns, 360dp gives 1 and is raised to 2, and
        // 1280dp gives 6 and is capped at 5.
        int widthDp = (int) (dm.widthPixels / dm.density);
        return Math.max(2, Math.min(5, widthDp / 200));
    }

    /** 首页四宫格入口 + 四运营商专区：点格跳对应页 */
    private void wireGank() {
        // Order and cart cells switch tabs like the bottom bar, the qualification cell opens its
        // page, the service cell shows the contact dialog, and the four zone cells pass an
        // operator name to openZone.
        findViewById(R.id.gankOrder).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { switchTab(OrderQueryActivity.class); }   // 查单页
        });
        findViewById(R.id.gankCart).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { switchTab(CartActivity.class); }     // 购物车
        });
        findViewById(R.id.gankQual).setOnClickListener(new View.OnClickListener() {
            // overridePendingTransition(0, 0) suppresses the window animation for this launch
            // only.
            public void onClick(View v) { startActivity(new Intent(MainActivity.this, QualificationActivity.class)); overridePendingTransition(0, 0); }      // 资质页
        });
        findViewById(R.id.gankService).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { contact(); }   // 联系客服
        });
        findViewById(R.id.zoneYd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openZone("移动", v); }
        });
        findViewById(R.id.zoneLt).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openZone("联通", v); }
        });
        findViewById(R.id.zoneDx).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openZone("电信", v); }
        });
        findViewById(R.id.zoneGd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openZone("广电", v); }
        });
    }

    /** 带锚点(putTap)打开运营商专区 */
    private void openZone(String op, View tap) {
        // The operator name travels under key op together with the tap centre, so the zone page
        // receives both which operator was chosen and where the tap was.
        Bundle b = new Bundle();
        b.putString("op", op);
        putTap(b, tap);
        go(OperatorZoneActivity.class, b);
    }

    /** 联系客服：弹出 ServiceHelper 弹窗 */
    private void contact() {
        ServiceHelper.show(this);
    }

    /* ---------------------------------------------------------------------
     *  智能筛选（优惠期 / 归属地 / 可寄往地 / 排序）
     *  选项全部取自本地已加载套餐，纯本地过滤。
     * ------------------------------------------------------------------ */

    private void setupFilters() {
        // Inflated with no parent, so the bar appears on screen only if filterAnchor exists, where
        // it is inserted right after the anchor at full width.
        View bar = getLayoutInflater().inflate(R.layout.view_filter_bar, null);
        View anchor = findViewById(R.id.filterAnchor);
        if (anchor != null && bar != null) {
            ViewGroup parent = (ViewGroup) anchor.getParent();
            parent.addView(bar, parent.indexOfChild(anchor) + 1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        filterBar = bar;
        fbBenefit = bar.findViewById(R.id.fbBenefit);
        fbLocation = bar.findViewById(R.id.fbLocation);
        fbShip = bar.findViewById(R.id.fbShip);
        fbReset = bar.findViewById(R.id.fbReset);
        // tvFilterInfo is looked up in the activity layout, not in the bar, unlike the four chips
        // above.
        tvFilterInfo = findViewById(R.id.tvFilterInfo);

        if (fbBenefit != null) fbBenefit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openSheet("benefit"); } });
        if (fbLocation != null) fbLocation.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openSheet("location"); } });
        if (fbShip != null) fbShip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openSheet("shipping"); } });
        // The reset chip clears only the four smart filters, keeping the search text and category,
        // then re-filters with the current keyword.
        if (fbReset != null) fbReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fBenefit = null; fLocation = null; fShip = null; fSort = 0;
                updateFilterBar();
                applyFilter(etSearch.getText().toString().trim());
            }
        });
    }

    /** 拉聚合筛选数据（后台、不阻塞首页）；拿到后回填 all 各套餐字段再重过滤 */
    private void loadEnriched() {
        // On success parseEnriched replaces enriched and applyEnriched copies its fields onto
        // plans already in all. Chips update only when at least one row parsed, and re-filtering
        // happens only if a chip is already set, since the copied fields change which plans those
        // checks accept.
        new Api(this).enriched(new Net.Cb() {
            public void ok(String body) {
                int n = parseEnriched(body);
                applyEnriched();
                if (n > 0) {
                    AppLog.i("Main", "聚合筛选数据 " + n + " 条");
                    updateFilterBar();
                    // 若此时用户已经选了筛选，回填后重过滤
                    if (fBenefit != null || fLocation != null || fShip != null) {
                        applyFilter(etSearch.getText().toString().trim());
                    }
                }
            }
            public void err(String m) { AppLog.e("Main", "聚合筛选数据加载失败: " + m); }
        });
    }

    /** 解析聚合数据（items 或 data 数组，每项含 benefit/months/isLong/location/shipProvinces/monthly） */
    private int parseEnriched(String body) {
        // enriched is cleared first so a repeat call replaces rather than appends; the array is
        // read from items, then data, and with neither the result is 0.
        enriched.clear();
        String list = Net.get(body, "items");
        if (list == null) list = Net.get(body, "data");
        if (list == null) return 0;
        for (String it : Net.splitArray(list)) {
            HashMap<String, String> m = new HashMap<String, String>();
            m.put("id", Net.pick(it, "id", "product_id"));
            m.put("benefit", Net.pick(it, "benefit"));
            m.put("benefitMonths", Net.pick(it, "benefitMonths"));
            m.put("isLong", Net.pick(it, "isLong"));
            m.put("location", Net.pick(it, "location"));
            m.put("shipProvinces", Net.pick(it, "shipProvinces")); // 省份代码数组
            m.put("monthly", Net.pick(it, "monthly"));
            // Flow and call also offer the alternative keys current and telephone to Net.pick.
            m.put("flow", Net.pick(it, "flow", "current"));
            m.put("call", Net.pick(it, "call", "telephone"));
            m.put("idcard_photo", Net.pick(it, "idcard_photo"));
            enriched.add(m);
        }
        return enriched.size();
    }

    /** 把聚合字段（以 _ 开头的内部 key）按 product_id 回填到 all 里对应套餐上 */
    private void applyEnriched() {
        // An id index is built first so each plan finds its row with one map lookup instead of
        // scanning enriched; rows with empty ids are skipped and a later row with the same id
        // replaces an earlier one.
        if (enriched.isEmpty()) return;
        HashMap<String, HashMap<String, String>> idx = new HashMap<String, HashMap<String, String>>();
        for (HashMap<String, String> e : enriched) {
            String id = e.get("id");
            if (id != null && !id.isEmpty()) idx.put(id, e);
        }
        int hit = 0;
        for (HashMap<String, String> it : all) {
            HashMap<String, String> e = idx.get(it.get("product_id"));
            if (e == null) continue;
            hit++;
            it.put("_benefit", e.get("benefit"));
            it.put("_isLong", e.get("isLong"));
            it.put("_loc", e.get("location"));
            it.put("_ship", e.get("shipProvinces"));
            // 聚合表的月租覆盖标题解析的结果
            String m = e.get("monthly");
            // A non-blank monthly replaces the price parsed from the name, so cards and compare
            // data show the aggregated value.
            if (m != null && !m.trim().isEmpty()) it.put("price", m);
            // These numeric copies are what sortList reads first; e.g. flow "100GB" is stored as
            // _flow "100.0".
            putNum(it, e, "_flow", "flow");      // 通用流量 GB
            putNum(it, e, "_call", "call");      // 通话 分钟
            putNum(it, e, "_months", "benefitMonths"); // 优惠期 月
            putNum(it, e, "_rent", "monthly");   // 月租
        }
        AppLog.i("Main", "回填聚合字段命中 " + hit + " 个");
    }

    /**
     * Stores a number only when one is found, as a float string; a source without digits leaves
     * any older value under key untouched. Example: benefitMonths "24个月" gives _months "24.0".
     */
    private static void putNum(HashMap<String, String> it, HashMap<String, String> e, String key, String src) {
        String v = e.get(src);
        if (v == null) return;
        float f = firstNum(v);
        if (f >= 0f) it.put(key, String.valueOf(f));
    }

    /** 6 位省级代码 → 省名；精确找不到时按前两位匹配 */
    private static String provinceName(String rawVal) {
        // Blank or non-six-character values give "". Example: "440300" is not a key, so its prefix
        // "44" matches 440000 and returns 广东; "999999" matches nothing and returns "".
        if (rawVal == null) return "";
        String v = rawVal.trim();
        if (v.length() != 6) return "";
        String hit = CODE2NAME.get(v);
        if (hit != null) return hit;
        String pre = v.substring(0, 2);
        for (java.util.Map.Entry<String, String> en : CODE2NAME.entrySet())
            if (en.getKey().startsWith(pre)) return en.getValue();
        return "";
    }

    /** 生成某维度的选项（取自已加载套餐） */
    private List<String> optionsFor(String dim) {
        // Sort returns the fixed labels so that list positions line up with fSort; the other
        // dimensions collect values across all plans in a LinkedHashSet to drop duplicates.
        if ("sort".equals(dim)) return java.util.Arrays.asList(SORT_OPTS);
        java.util.LinkedHashSet<String> set = new java.util.LinkedHashSet<String>();
        for (HashMap<String, String> it : all) {
            if (dim.equals("benefit")) {
                String b = it.get("_benefit");
                if (b != null && !b.isEmpty()) set.add(b);
            } else if (dim.equals("location")) {      // 归属地：原值去重
                String v = it.get("_loc");
                if (v != null && !v.isEmpty()) set.add(v);
            } else {                                   // shipping：代码组→省名，取并集
                String v = it.get("_ship");
                if (v == null || v.isEmpty()) continue;
                // Each _ship holds a list of codes; every code that maps to a province adds that
                // name, so the options are the union over all plans.
                for (String c : Net.splitStrings(v)) {
                    String n = provinceName(c);
                    if (!n.isEmpty()) set.add(n);
                }
            }
        }
        java.util.ArrayList<String> list = new java.util.ArrayList<String>(set);
        // The first sort orders alphabetically; the second is stable, so it only moves vague
        // entries such as 随机 or 未知 behind the rest while both groups keep their alphabetical
        // order.
        java.util.Collections.sort(list);
        java.util.Collections.sort(list, new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                boolean va = isVague(a), vb = isVague(b);
                if (va != vb) return va ? 1 : -1;
                return 0;
            }
        });
        return list;
    }

    /** 模糊项（随机/未知等），排在列表末尾 */
    private static boolean isVague(String s) {
        return s.contains("随机") || s.contains("未知") || s.contains("以实际") || s.contains("下单");
    }

    /** 弹出某维度的底部弹窗。dim：benefit / location / shipping / sort */
    private void openSheet(final String dim) {
        // Without enriched data only the sort sheet opens; the others show the loading popup for
        // 1200 ms and return without opening, so the user has to tap again.
        if (enriched.isEmpty() && !"sort".equals(dim)) {
            // 数据没准备好：先弹加载框，避免误以为卡死
            filterLoading.show(this, "筛选数据加载中");
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() { filterLoading.dismiss(); }
            }, 1200);
            return;
        }
        final java.util.List<String> opts = optionsFor(dim);
        if (opts.isEmpty()) { Toast.makeText(this, "暂无可筛选项", Toast.LENGTH_SHORT).show(); return; }
        String cur = null;
        if ("benefit".equals(dim)) cur = fBenefit;
        else if ("location".equals(dim)) cur = fLocation;
        else if ("shipping".equals(dim)) cur = fShip;
        // ci is the preselected row: the index of the current value in opts, or -1 for none. Sort
        // overrides it with fSort, because its options are the labels in index order.
        int ci = cur == null ? -1 : opts.indexOf(cur);
        if ("sort".equals(dim)) ci = fSort;       // sort 是索引本身
        if (cur != null && ci < 0) ci = -1;
        String title, sub;
        if ("sort".equals(dim)) { title = "选择排序方式"; sub = "按真实月租 / 流量 / 通话 / 优惠期排序"; }
        else if ("benefit".equals(dim)) { title = "选择优惠期"; sub = "按优惠期（20 年即长期）"; }
        else if ("location".equals(dim)) { title = "选择号卡归属地"; sub = "号卡归属地（非收货地址）"; }
        else { title = "选择可寄往地区"; sub = "该卡可派送 / 可办理的省份"; }
        final String d = dim;
        // The picked position goes to applyByKind, which rebuilds the options; the position maps
        // to the same value only if all has not changed while the sheet was open.
        FilterSheet.show(this, title, sub, opts, ci, new FilterSheet.OnPick() {
            public void pick(int p) { applyByKind(d, p); }
        });
    }

    /**
     * An out-of-range position resets the dimension: sort falls back to 0 and the others to null,
     * meaning all. E.g. picking row 2 on the sort sheet sets fSort to 2, ordering by calls, most
     * first.
     */
    private void applyByKind(String dim, int p) {
        java.util.List<String> opts = optionsFor(dim);
        if ("sort".equals(dim)) {
            fSort = (p < 0 || p >= SORT_OPTS.length) ? 0 : p;
        } else {
            String val = (p >= 0 && p < opts.size()) ? opts.get(p) : null;
            if ("benefit".equals(dim)) fBenefit = val;
            else if ("location".equals(dim)) fLocation = val;
            else fShip = val;
        }
        updateFilterBar();
        applyFilter(etSearch == null ? "" : etSearch.getText().toString().trim());
    }

    /** 更新筛选栏：各胶囊显示当前值/占位；有筛选才显示「重置」 */
    private void updateFilterBar() {
        // The chips are all looked up together in setupFilters, so a missing fbBenefit means the
        // bar has no chips and nothing here is updated.
        if (fbBenefit == null) return;
        setFb(fbBenefit, "优惠期", fBenefit);
        setFb(fbLocation, "号卡归属地", fLocation);
        setFb(fbShip, "可寄往地区", fShip);
        if (tvSort != null) {
            tvSort.setText(fSort > 0 ? SORT_OPTS[fSort] : "排序");
            // A chosen sort turns the chip purple with white text and shows its label; sort 0
            // restores the grey 排序 chip.
            tvSort.setTextColor(fSort > 0 ? 0xFFFFFFFF : getResources().getColor(R.color.ink2));
            tvSort.setBackgroundResource(fSort > 0 ? R.drawable.bg_chip_purple : R.drawable.bg_chip_off_v);
        }
        // The reset chip appears when any chip filter or a non-default sort is active; search text
        // does not count.
        boolean any = fBenefit != null || fLocation != null || fShip != null || fSort > 0;
        if (fbReset != null) fbReset.setVisibility(any ? View.VISIBLE : View.GONE);
        if (filterBar != null) filterBar.setVisibility(enriched.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A set value shows as label：value on a purple chip with white text; null restores the plain
     * label in the grey style.
     */
    private void setFb(TextView tv, String defLabel, String cur) {
        if (cur == null) {
            tv.setText(defLabel);
            tv.setTextColor(getResources().getColor(R.color.ink2));
            tv.setBackgroundResource(R.drawable.bg_chip_off_v);
        } else {
            tv.setText(defLabel + "：" + cur);
            tv.setTextColor(0xFFFFFFFF);
            tv.setBackgroundResource(R.drawable.bg_chip_purple);
        }
    }

    // ---- 快速对比（最多 4 个）----

    /** 把进度胶囊刷成进行中数量；0 个隐藏 */
    private void refreshTrackChip(android.widget.TextView chip) {
        int n = OrderTrack.pendingCount(this);
        chip.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        if (n > 0) chip.setText("◷ 办理进度 " + n);
    }

    private void refreshFavBar() {
        if (tvCmp != null)
            tvCmp.setText("对比 " + FavStore.cmpIds(this).size());
    }

    /** 点「▮▮」：加入/移出最多 4 个的对比列表 */
    private void onCmpTapped(String id, HashMap<String, String> item) {
        // wasIn is read before toggling, because the toggle result alone does not tell a removal
        // from a refused add; with wasIn false, a false result means the list was already full.
        boolean wasIn = FavStore.isCmp(this, id);
        boolean ok = FavStore.toggleCmp(this, id);
        if (wasIn) {
            Toast.makeText(this, "已移出对比", Toast.LENGTH_SHORT).show();
        } else if (!ok) {
            Toast.makeText(this, "最多同时对比 4 个套餐", Toast.LENGTH_SHORT).show();
        } else {
            // 加入成功，存入元信息供对比弹窗展示
            FavStore.putMeta(this, id, item.get("product_name"), item.get("product_image"),
                    item.get("price"), item.get("general_flow"), item.get("call_minute"), item.get("_benefit"));
            // have counts the list after the add; with two or more the compare chip can already
            // open the popup.
            int have = FavStore.cmpIds(this).size();
            Toast.makeText(this,
                    have >= 2 ? "已加入对比（" + have + " 个），点顶部「对比」查看" : "已加入对比，再选一个就能对比",
                    Toast.LENGTH_SHORT).show();
        }
        refreshFavBar();
        // The grid is redrawn so the tapped card's ▮▮ button reflects the new compare state.
        adapter.notifyDataSetChanged();
    }

    /** 对比所选套餐（CompareUtil 弹窗） */
    private void showCompare(java.util.List<String> ids) {
        // MetaFinder answers from all and returns null for ids that are not loaded; null fields
        // become empty strings. The Runnable refreshes the count chip and the grid when
        // CompareUtil runs it.
        CompareUtil.show(this, ids, new CompareUtil.MetaFinder() {
            public String[] find(String id) {
                HashMap<String, String> m = findById(id);
                if (m == null) return null;
                return new String[]{id, str(m.get("product_name")), str(m.get("product_image")),
                        str(m.get("price")), str(m.get("general_flow")), str(m.get("call_minute")),
                        str(m.get("_benefit"))};
            }
        }, new Runnable() {
            public void run() { refreshFavBar(); adapter.notifyDataSetChanged(); }
        });
    }

    /**
     * Linear scan of all; the first plan with a matching product_id wins, and a null id returns
     * null.
     */
    private HashMap<String, String> findById(String id) {
        for (HashMap<String, String> it : all)
            if (id != null && id.equals(it.get("product_id"))) return it;
        return null;
    }

    private static String str(String s) { return s == null ? "" : s; }
    /** 提取首段连续数字（去掉 "G"/"元" 等单位）做数值比较；无数字返回 0 */
    private static double numOf(String s) {
        if (s == null) return 0;
        StringBuilder sb = new StringBuilder();
        boolean seenDot = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
            else if (c == '.' && !seenDot && sb.length() > 0) { sb.append(c); seenDot = true; }
            else if (sb.length() > 0) break;        // 首段数字收完即止
        }
        try { return Double.parseDouble(sb.toString()); } catch (Exception e) { return 0; }
    }

    /** 拉首页数据：有本地缓存先渲染，再后台刷新（冷启动）。 */
    private void load() {
        // Incrementing loadGen orphans callbacks from earlier fetchPage chains. With a usable
        // cache, all is rebuilt from it and shown at once, marked by tvCacheTag with the sort chip
        // hidden, and pendingReplace tells page 1 to discard the snapshot.
        loadGen++;
        pendingReplace = false;
        String cached = loadCache();
        boolean hasCache = false;
        // A snapshot has to be longer than three characters to be rendered.
        if (cached != null && cached.length() > 3) {
            all.clear(); shown.clear(); parse(cached); applyEnriched();
            if (!all.isEmpty()) {
                hasCache = true; pendingReplace = true;   // 首个后台页到达再替换
                applyFilter(etSearch != null ? etSearch.getText().toString() : ""); // 用户已输入则套用过滤
                tvState.setVisibility(View.GONE);
                gvProducts.setVisibility(View.VISIBLE);
                if (tvCacheTag != null) tvCacheTag.setVisibility(View.VISIBLE);
                if (tvSort != null) tvSort.setVisibility(View.GONE);
                AppLog.i("Main", "冷启动先用本地快照渲染 " + all.size() + " 个套餐");
            }
        }
        // Without a cache the lists are emptied and the grid hidden, so cards from a previous load
        // do not stay visible during the refetch.
        if (!hasCache) {                      // 无缓存：显示加载中，不显示「暂无套餐」
            tvState.setText("正在加载套餐…"); tvState.setVisibility(View.VISIBLE);
            gvProducts.setVisibility(View.GONE); all.clear(); shown.clear();
            adapter.notifyDataSetChanged();
        }
        fetchPage(1);                   // 后台从第 1 页开始拉
    }

    /** 拉第 page 页；有下一页就接着拉，直到总页数拉完才统一展示。失败保持已渲染数据。 */
    private void fetchPage(final int page) {
        // gen is captured when the request is made; a later load changes loadGen and both
        // callbacks then return early.
        final int gen = loadGen;
        new Api(this).product(page, 20, new Net.Cb() {
            public void ok(String body) {
                if (gen != loadGen) return;
                // 第 1 页到达时替换缓存渲染的旧数据；之后追加
                if (page == 1 && pendingReplace) { all.clear(); shown.clear(); pendingReplace = false; }
                parse(body);
                AppLog.step("Main", "解析套餐列表响应", "把服务端 JSON 转成本地卡片数据展示给用户");
                int total = parseTotalPage(body);
                // Pages are requested one after another, 20 per page, each success requesting the
                // next until page reaches totalPage. Example: totalPage 3 fetches 1, 2 and 3 and
                // finishes on page 3.
                if (page < total) { AppLog.i("Main", "拉取第 " + page + "/" + total + " 页，继续…"); fetchPage(page + 1); return; }
                // If the pages yielded no plans, the snapshot is parsed as a fallback.
                if (all.isEmpty()) {                         // 仍无数据 → 尝试缓存快照
                    String cached = loadCache(); if (cached != null) parse(cached);
                }
                if (all.isEmpty()) {
                    tvState.setText("暂无套餐\n（点击此处重试）"); tvState.setVisibility(View.VISIBLE);
                    gvProducts.setVisibility(View.GONE);
                } else {
                    // The snapshot is written only after the last page, so a fetch that fails
                    // midway leaves the previous file in place.
                    saveCache(serialize());                   // 全部拉完才写盘
                    if (tvCacheTag != null) tvCacheTag.setVisibility(View.GONE);
                    if (tvSort != null) tvSort.setVisibility(View.VISIBLE);
                    // applyEnriched runs again because the plans parsed from the network do not
                    // yet carry the underscore fields.
                    applyEnriched(); applyFilter(""); AppLog.i("Main", "套餐全部拉取完成: " + all.size() + " 个 / " + page + " 页");
                }
            }
            public void err(String m) {
                if (gen != loadGen) return;
                AppLog.e("Main", "套餐列表加载失败(page=" + page + "): " + m);   // 已渲染/缓存数据继续用，不清屏
                // A failure on any page keeps whatever all already holds, snapshot or earlier
                // pages; only when all is empty is the cache tried, and with nothing at all the
                // error is shown with a retry hint.
                if (all.isEmpty()) { String cached = loadCache(); if (cached != null) parse(cached); }
                if (!all.isEmpty()) { applyFilter(""); tvState.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, "网络繁忙，已显示此前加载的套餐（" + all.size() + " 个）", Toast.LENGTH_LONG).show();
                } else { tvState.setText("加载失败\n" + m + "\n（点击此处重试）"); tvState.setVisibility(View.VISIBLE); }
            }
        });
    }

    /** 整表 JSON 快照写入本地文件 products.json，下次启动用快照即时渲染。 */
    private void saveCache(String body) {
        // Writes UTF-8 to products.json in the cache directory, replacing the file; exceptions are
        // dropped and the writer is closed in finally.
        if (body == null) return;
        java.io.OutputStreamWriter w = null;
        try {
            if (body.length() < 3) return;      // 有效 JSON 起码 {} 以上
            java.io.File f = new java.io.File(getCacheDir(), "products.json");
            w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(f), "UTF-8");
            w.write(body);
        } catch (Exception ignored) {
        } finally {
            try { if (w != null) w.close(); } catch (Exception ig) {}
        }
    }

    /** 读 products.json 快照；无或尺寸异常返回 null。 */
    private String loadCache() {
        // Reads in 4096-char chunks; a missing file, any exception or a result of two characters
        // or fewer yields null, so callers only check for null.
        try {
            java.io.File f = new java.io.File(getCacheDir(), "products.json");
            if (!f.exists() || f.length() < 3) return null;
            java.io.InputStreamReader r = new java.io.InputStreamReader(new java.io.FileInputStream(f), "UTF-8");
            StringBuilder sb = new StringBuilder(); char[] b = new char[4096]; int n;
            while ((n = r.read(b)) > 0) sb.append(b, 0, n);
            r.close();
            return sb.length() > 2 ? sb.toString() : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Rebuilds shown from all in all's order: a plan has to match the keyword in name or operator,
     * the category and every active chip.
     */
    private void applyFilter(String kw) {
        shown.clear();
        String q = kw.toLowerCase();
        for (HashMap<String, String> it : all) {
            String name = it.get("product_name"); if (name == null) name = "";
            String op = it.get("operator"); if (op == null) op = "";

            // The keyword is lowered once and compared against lowered name and operator, so "YD"
            // and "yd" match alike; an empty keyword accepts every plan.
            boolean okSearch = kw.isEmpty() || name.toLowerCase().contains(q) || op.toLowerCase().contains(q);
            boolean okCat = (currentCat == null) || it.get("operator").contains(currentCat);
            // 智能筛选（仅在对应聚合数据回填后 _x 才非空）
            boolean okB = (fBenefit == null)
                    || fBenefit.equals(it.get("_benefit"));
            // Benefit needs an exact match, so plans without _benefit drop out once a benefit is
            // chosen, whereas location and shipping below let plans without data through.
            boolean okL;
            if (fLocation == null) okL = true;
            else { String loc = it.get("_loc");
                if (loc == null || loc.isEmpty()) okL = true; else okL = fLocation.equals(loc); }
            boolean okS;
            if (fShip == null) okS = true;
            else { String ship = it.get("_ship");
                if (ship == null || ship.isEmpty()) okS = true;
                else { okS = false;
                    // A plan passes if any of its codes maps to the chosen province; e.g. _ship
                    // holding 440300 passes 广东 through the prefix fallback.
                    for (String code : Net.splitStrings(ship))
                        if (fShip.equals(provinceName(code))) { okS = true; break; }
                }
            }
            if (okSearch && okCat && okB && okL && okS) shown.add(it);
        }
        // Sorting happens after filtering, so only the visible plans are reordered and all keeps
        // its parsed order.
        sortList();
        adapter.notifyDataSetChanged();
        if (tvFilterInfo != null && tvFilterInfo.getParent() != null)
            tvFilterInfo.setText(shown.size() + " 个");
        if (shown.isEmpty()) {
            gvProducts.setVisibility(View.GONE);
            boolean anyFilter = fBenefit != null || fLocation != null || fShip != null;
            // 暂无套餐 appears only when no keyword, category or chip is active; otherwise the empty
            // result is attributed to the filters. Sort is not counted because it never removes
            // plans.
            tvState.setText((kw.isEmpty() && currentCat == null && !anyFilter) ? "暂无套餐" : "没有找到符合条件的套餐");
            tvState.setVisibility(View.VISIBLE);
        } else {
            tvState.setVisibility(View.GONE);
            gvProducts.setVisibility(View.VISIBLE);
        }
    }

    /* ---------------------------------------------------------------------
     *  列表排序 —— 一律按「真实月租」「流量」「通话」「优惠期」字段数字排序
     * ------------------------------------------------------------------ */

    private void sortList() {
        // Each comparison parses numbers from the strings, preferring enriched keys and falling
        // back to title-derived ones; e.g. sort 1 reads _flow, otherwise general_flow "100G" as
        // 100.
        if (fSort <= 0 || shown == null) return;
        Collections.sort(shown, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                if (fSort == 1) return desc(numOf(a, "_flow", "general_flow"), numOf(b, "_flow", "general_flow"));
                if (fSort == 2) return desc(numOf(a, "_call", "call_minute"), numOf(b, "_call", "call_minute"));
                if (fSort == 3) return asc(numOf(a, "_rent", "price"), numOf(b, "_rent", "price"));
                if (fSort == 4) return desc(monthsOf(a), monthsOf(b));
                return 0;
            }
        });
    }

    /**
     * Negative means no number. Example: desc(-1, 30) is 1, so the plan without data goes after;
     * desc(50, 30) is negative, so 50 comes first.
     */
    private static int desc(float a, float b) {            // 降序：有数优先、数字大排前；均无数视为相等
        if (a < 0 && b < 0) return 0;
        if (a < 0) return 1;
        if (b < 0) return -1;
        return Float.compare(b, a);
    }

    /**
     * Example: asc(19, 29) is negative, so the 19 yuan plan comes first; missing values still sink
     * to the end.
     */
    private static int asc(float a, float b) {             // 升序：有数优先、数字小排前；均无数视为相等
        if (a < 0 && b < 0) return 0;
        if (a < 0) return 1;
        if (b < 0) return -1;
        return Float.compare(a, b);
    }

    /** 优惠期月数：
     *  - 主源 _months（聚合表 benefitMonths）→ 直接数字排序；
     *  - 回退 _benefit 文案：长期→240，解析「N年」→N*12；
     *  - 再回退套餐名含「长期/终身/永久」→240 */
    private static float monthsOf(HashMap<String, String> m) {
        // Example: with no _months and _benefit "2年" the result is 24; "长期" gives 240, the same
        // value as 20 years.
        float n = numOf(m, "_months");                       // 优先：数字（benefitMonths）
        if (n >= 0) return n;
        String b = m.get("_benefit");
        if (b != null) {
            if (b.contains("长期")) return 240f;
            // Decimal years are allowed, so "1.5年" yields 18.
            java.util.regex.Matcher ym = java.util.regex.Pattern
                    .compile("(\\d+(?:\\.\\d+)?)\\s*年").matcher(b);
            if (ym.find()) { try { return Float.parseFloat(ym.group(1)) * 12f; } catch (Exception ignored) {} }
        }
        String nm = m.get("product_name");
        // -1 from here on lets desc place plans with no known benefit period after all others.
        if (nm != null && (nm.contains("长期") || nm.contains("终身") || nm.contains("永久"))) return 240f;
        return -1f;                                 // 均无可比
    }

    /** 依次取各 key 的首段数字，第一个有数的为准；都没有返回 -1。 */
    private static float numOf(HashMap<String, String> m, String... keys) {
        // Keys are tried in order; e.g. numOf(m, "_rent", "price") with no _rent and price "19.9"
        // returns 19.9.
        for (String k : keys) { float f = firstNum(m.get(k)); if (f >= 0) return f; }
        return -1f;
    }
    private static float firstNum(String s) {     // 取首段数字（含小数）
        if (s == null) return -1f;
        // Example: "月租19.9元" gives 19.9, "20GB" gives 20, and text without digits gives -1, which
        // desc and asc treat as missing.
        java.util.regex.Matcher mat = java.util.regex.Pattern.compile("\\d+(?:\\.\\d+)?").matcher(s);
        if (!mat.find()) return -1f;
        try { return Float.parseFloat(mat.group()); } catch (Exception ignored) { return -1f; }
    }

    /* ---------------------------------------------------------------------
     *  解析 / 序列化
     * ------------------------------------------------------------------ */

    private void parse(String body) {
        // The list is sought at data.items, data.list, data.records, data itself when it is an
        // array, and finally top-level items; with none, all is left unchanged. Rows are appended,
        // so callers clear all first when replacing.
        String data = Net.get(body, "data");
        String list = null;
        if (data != null) {
            list = Net.get(data, "items"); if (list == null) list = Net.get(data, "list");
            if (list == null) list = Net.get(data, "records");
            if (list == null && data.trim().startsWith("[")) list = data;
        }
        if (list == null) list = Net.get(body, "items");
        if (list == null) return;

        for (String it : Net.splitArray(list)) {
            HashMap<String, String> m = new HashMap<String, String>();
            m.put("product_id",    Net.pick(it, "product_id", "goods_id", "productId", "id", "goodsId"));
            String nm = Net.pick(it, "product_name", "goods_name", "productName", "name", "title", "goodsName");
            m.put("product_name", nm);
            m.put("product_image", Net.pick(it, "product_image", "goods_img", "goodsImg", "mainPic",
                                            "image", "img", "pic", "littlepicture", "cover", "thumb", "thumb_img"));
            m.put("product_link",  Net.pick(it, "product_link", "goods_link", "link", "url"));
            // A price in the name wins over monthly, current_monthly or rent; with none the price
            // is empty and the card shows 价格详询. Example: "移动 19元 100G 300分钟" gives price 19,
            // operator 移动, flow 100G and calls 300分钟.
            String price = extractPrice(nm);
            if (price == null) price = Net.pick(it, "monthly", "current_monthly", "rent");
            m.put("price", price != null ? price : "");
            m.put("operator",      extractOperator(nm));
            m.put("general_flow",  extractFlow(nm));
            m.put("call_minute",   extractCall(nm));
            m.put("recommend", Net.pick(it, "is_recommend", "top_flag"));   // 服务端推荐标记
            all.add(m);
        }
        // The logged count is the running total in all, not the rows of this page.
        AppLog.i("Main", "本页解析追加 " + all.size() + " 个（累计）");
    }

    /** 从 body 取 data.pageInfo.totalPage，默认 1。 */
    private int parseTotalPage(String body) {
        // Missing parts, non-numbers and values below 1 all give 1, so fetchPage stops after the
        // current page. Example: "0" gives 1 and " 3 " gives 3.
        String data = Net.get(body, "data"); if (data == null) return 1;
        String pi = Net.get(data, "pageInfo"); if (pi == null) return 1;
        String tp = Net.get(pi, "totalPage");
        try { return tp == null ? 1 : Math.max(1, Integer.parseInt(tp.trim())); } catch (Exception e) { return 1; }
    }

    /** 把 all 序列化为 {"data":{"items":[…]}} 形式，供 parse 复用（写盘快照）。 */
    private String serialize() {
        // Writes nine string fields per plan, absent ones as "", under data.items with pageInfo
        // totalPage 1, the layout parse and parseTotalPage look for, so a snapshot loads as a
        // single page.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"success\":true,\"data\":{\"items\":[");
        for (int i = 0; i < all.size(); i++) {
            if (i > 0) sb.append(',');
            HashMap<String, String> m = all.get(i);
            sb.append('{');
            String[] keys = {"product_id", "product_name", "product_image", "product_link", "price", "operator",
                    "general_flow", "call_minute", "recommend"};
            for (int k = 0; k < keys.length; k++) {
                String key = keys[k];
                if (k > 0) sb.append(',');
                sb.append('"').append(key).append("\":\"").append(escapeJson(or(m.get(key), ""))).append('"');
            }
            sb.append('}');
        }
        sb.append("],\"pageInfo\":{\"total\":").append(all.size()).append(",\"totalPage\":1,\"currentPage\":1}}}");
        return sb.toString();
    }

    /** 转义反斜杠与引号，换行替换为空格 */
    private static String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes are doubled before quotes are escaped, otherwise the backslash added for a
        // quote would be doubled too; line breaks become spaces.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
    }

    /* ---------------------------------------------------------------------
     *  字段提取（标题解析）
     * ------------------------------------------------------------------ */

    private static String extractPrice(String name) {
        // A null name or no match gives null, which lets parse fall back to the server's monthly
        // fields.
        if (name == null) return null;
        Matcher m = RE_PRICE.matcher(name);
        return m.find() ? m.group(1) : null;
    }

    private static String extractOperator(String name) {
        // The first operator found in this order wins, so a name mentioning several gets 广电 before
        // 移动, 联通 and 电信; "" hides the card's operator badge.
        if (name == null) return "";
        if (name.contains("广电")) return "广电";
        if (name.contains("移动")) return "移动";
        if (name.contains("联通")) return "联通";
        if (name.contains("电信")) return "电信";
        if (name.contains("物联网")) return "物联网";
        return "";
    }

    private static String extractFlow(String name) {
        if (name == null) return "";
        Matcher m = RE_FLOW.matcher(name);
        // The unit is normalised to a plain G whatever spelling matched.
        return m.find() ? (m.group(1) + "G") : "";
    }

    private static String extractCall(String name) {
        if (name == null) return "";
        Matcher m = RE_CALL.matcher(name);
        return m.find() ? (m.group(1) + "分钟") : "";
    }

    /** 运营商徽章底色 */
    private static int opBadgeBg(String op) {
        // Operators outside the five known names fall back to the generic badge background.
        if ("移动".equals(op))   return R.drawable.bg_badge_yd;
        if ("联通".equals(op))   return R.drawable.bg_badge_lt;
        if ("电信".equals(op))   return R.drawable.bg_badge_dx;
        if ("广电".equals(op))   return R.drawable.bg_badge_gd;
        if ("物联网".equals(op)) return R.drawable.bg_badge_wl;
        return R.drawable.bg_badge_op;
    }

    private void addTag(LinearLayout row, String text) {
        // Empty flow or call text adds no tag, so a plan with neither shows an empty tag row.
        if (text == null || text.isEmpty()) return;
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(10f);
        tv.setTextColor(getResources().getColor(R.color.accent));
        tv.setBackgroundResource(R.drawable.bg_tag);
        tv.setPadding(dp(5), dp(2), dp(5), dp(2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(4);
        tv.setLayoutParams(lp);
        row.addView(tv);
    }

    /**
     * Example: at density 2.75, dp(12) is 33 pixels.
     */
    private int dp(int v) { return Math.round(getResources().getDisplayMetrics().density * v); }
    /**
     * Null and empty both fall back to the default.
     */
    private static String or(String s, String d) { return (s == null || s.isEmpty()) ? d : s; }

    /** 把点击视图中心的屏幕坐标写入 tapX / tapY */
    private static void putTap(Bundle b, View v) {
        // Example: a view at screen position (100, 400) sized 200 by 80 gives tapX 200 and tapY
        // 440.
        if (v == null) return;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        b.putInt("tapX", loc[0] + v.getWidth() / 2);
        b.putInt("tapY", loc[1] + v.getHeight() / 2);
    }

    /* ---------------------------------------------------------------------
     *  列表项行
     * ------------------------------------------------------------------ */

    private class ItemAdapter extends BaseAdapter {
        /**
         * Every method reads shown, so item ids are simply positions in the current filtered list.
         */
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int pos) { return shown.get(pos); }
        @Override public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A view is inflated only when no recycled one is offered; everything below resets
            // every field because a recycled card still holds the previous plan's state.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.item_product, parent, false);
            }
            final HashMap<String, String> it = shown.get(position);

            TextView name      = v.findViewById(R.id.name);
            TextView price     = v.findViewById(R.id.price);
            TextView priceUnit = v.findViewById(R.id.priceUnit);
            ImageView img      = v.findViewById(R.id.img);
            LinearLayout tagRow = v.findViewById(R.id.tagRow);
            TextView add       = v.findViewById(R.id.btnAdd);
            TextView badgeOp   = v.findViewById(R.id.badgeOp);
            TextView badgeRec  = v.findViewById(R.id.badgeRec);
            TextView detail    = v.findViewById(R.id.btnDetail);

            name.setText(or(it.get("product_name"), "套餐"));

            // 运营商徽章
            String op = or(it.get("operator"), "");
            if (!op.isEmpty()) {
                badgeOp.setVisibility(View.VISIBLE);
                badgeOp.setText(op);
                badgeOp.setBackgroundResource(opBadgeBg(op));
            } else {
                badgeOp.setVisibility(View.GONE);
            }

            // 推荐徽标
            String rec = it.get("recommend");
            // The flag counts as set for "1" or "true" in any letter case; anything else,
            // including null, hides the badge.
            boolean isRec = "1".equals(rec) || "true".equalsIgnoreCase(rec);
            badgeRec.setVisibility(isRec ? View.VISIBLE : View.GONE);

            // 标签（流量 / 通话）
            tagRow.removeAllViews();
            // The row is emptied just before this because recycled cards still hold the tags of
            // the plan they showed before.
            addTag(tagRow, it.get("general_flow"));
            addTag(tagRow, it.get("call_minute"));

            // 月租
            String p = it.get("price");
            if (p == null || p.isEmpty()) { price.setText("价格详询"); priceUnit.setText(""); }
            else { price.setText("\u00A5" + p); priceUnit.setText("/月"); }

            // 图片（http 地址才加载）
            img.setTag(it.get("product_image"));
            // The view is tagged with the URL and its bitmap cleared before loading, so a recycled
            // card drops the previous plan's picture; only URLs starting with http, https
            // included, are loaded.
            img.setImageBitmap(null);
            String imgUrl = it.get("product_image");
            if (imgUrl != null && imgUrl.startsWith("http")) {
                ImageLoader.load(img, imgUrl);
            }

            // 加入购物车
            add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View vv) {
                    // The cart receives the plan's own map; the badge is refreshed without
                    // reloading the grid.
                    Cart.add(MainActivity.this, it);
                    updateCartBadge();                       // 只换角标，不刷图
                    Toast.makeText(MainActivity.this, "已加入购物车", Toast.LENGTH_SHORT).show();
                }
            });

            // 进详情（点按钮或整行都跳转），带上点击位置 tapX/Y
            View.OnClickListener goDetail = new View.OnClickListener() {
                public void onClick(View vv) {
                    Bundle b = new Bundle();
                    b.putString("product_id",    it.get("product_id"));
                    b.putString("product_image", it.get("product_image"));
                    b.putString("product_name",  it.get("product_name"));
                    b.putString("product_link",  it.get("product_link"));
                    putTap(b, vv);
                    go(ProductActivity.class, b);
                }
            };
            detail.setOnClickListener(goDetail);
            // The detail button and the whole card share one listener, each passing its own centre
            // as the tap point.
            v.setOnClickListener(goDetail);

            // 快速对比按钮（▮▮）：加入/移出对比
            final String pid = it.get("product_id");
            ImageView cmp = v.findViewById(R.id.btnCmp);
            if (cmp != null) {
                // btnCmp is optional in the layout; its state is read from FavStore on every bind,
                // so the notifyDataSetChanged calls after compare changes redraw it correctly.
                boolean on = FavStore.isCmp(MainActivity.this, pid);
                cmp.setBackgroundResource(on ? R.drawable.bg_circle_tool_on : R.drawable.bg_circle_tool);
                cmp.setColorFilter(on ? 0xFFFFFFFF : 0xFF8B8CA3, android.graphics.PorterDuff.Mode.SRC_IN);
                cmp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View vv) { onCmpTapped(pid, it); }
                });
            }
            return v;
        }
    }
}

/*
 * Shows one phone plan's detail page. It fills a shared cart map from the launching intent,
 * requests the plan detail through Api, and draws either the full response or a reduced fallback
 * built only from the intent data. digDetail unwraps the response string and every field is read
 * with Net.get, using alias lists where field names vary. fill stores the values that later taps
 * rely on (price, link, idcard_photo, share text), so add-to-cart, apply and share send whatever
 * has been stored by the time they are tapped.
 */
package com.meltavik.sim;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen state lives in the fields below: load runs once from onCreate, and its callback calls
 * either fill or fillFallback, which rebuild the dynamic rows, chips and image lists.
 */
public class ProductActivity extends BaseActivity {
    private static final Pattern RE_IMG = Pattern.compile("src\\s*=\\s*\"?([^\\s\">]+)");
    /**
     * Captures the number in front of 元, allowing spaces and one decimal part, e.g. "19.9 元" gives
     * 19.9.
     */
    private static final Pattern RE_PRICE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*元");

    private long productId;
    private String productLink = "";

    private ImageView img;
    private TextView tvName, tvPrice, tvPriceNote, tvSub, badgeOp;
    private LinearLayout chipRow, detailBox, threeSection, threeBox, officialSection, imgBox;
    private TextView threeNote, officialNote;
    private TextView btnAddCart, btnApply, btnShare;
    private ProgressBar progress;

    /**
     * Both stay empty until fill runs; the two share actions then send them as the plan's meta
     * summary and monthly rent.
     */
    private String mMeta = "", mRent = ""; // 分享用
    /**
     * Read from idcard_photo in fill; 0 means no ID documents are needed, and goBuy passes it on
     * as is.
     */
    private int idcardPhoto = 0;
    // 下单模式：0 提交订单（带三证） / 1 官方办理
    private int mode = 0;

    /**
     * Holds the plan as it will be added to the cart; keys are filled from the intent first and
     * some are overwritten by fill (name, price, image, operator).
     */
    private final HashMap<String, String> cartItem = new HashMap<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Called before any layout or request work in this screen.
        Net.initSsl(this);
        setContentView(R.layout.activity_product);

        // The id arrives as a string extra; a missing or non-numeric value becomes 0 through
        // parseId.
        productId = parseId(getIntent().getStringExtra("product_id"));
        img = findViewById(R.id.imgProduct);
        tvName = findViewById(R.id.tvName);
        tvPrice = findViewById(R.id.tvPrice);
        tvPriceNote = findViewById(R.id.tvPriceNote);
        tvSub = findViewById(R.id.tvSub);
        badgeOp = findViewById(R.id.badgeOp);
        chipRow = findViewById(R.id.chipRow);
        detailBox = findViewById(R.id.detailBox);
        threeSection = findViewById(R.id.threeSection);
        threeBox = findViewById(R.id.threeBox);
        threeNote = findViewById(R.id.threeNote);
        officialSection = findViewById(R.id.officialSection);
        officialNote = findViewById(R.id.officialNote);
        imgBox = findViewById(R.id.imgBox);
        progress = findViewById(R.id.progress);
        btnApply = findViewById(R.id.btnApply);
        btnAddCart = findViewById(R.id.btnAddCart);

        btnShare = findViewById(R.id.btnShare);

        // 分享套餐：把套餐二维码 + APP下载二维码发给朋友
        View btnSharePkg = findViewById(R.id.btnSharePkg);
        // The button is optional in the layout, so the listener is attached only when it exists.
        if (btnSharePkg != null) btnSharePkg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            AppLog.step("Product", "点击分享套餐", "把套餐二维码与 APP 下载二维码分享出去，优先引导下载 APP");
            Intent si = new Intent(ProductActivity.this, SharePackageActivity.class);
            si.putExtra("product_id", String.valueOf(productId));
            si.putExtra("product_name", cartItem.get("product_name"));
            si.putExtra("product_link", productLink);
            // list_image always holds the intent's original image and fill never changes it, so
            // the card image is preferred over a detail image whenever one was passed.
            si.putExtra("product_image", !cartItem.get("list_image").isEmpty() ? cartItem.get("list_image") : cartItem.get("product_image"));
            si.putExtra("meta", mMeta);
            si.putExtra("rent", mRent);
            startActivity(si);
            // 无过场动画，直接切换
            overridePendingTransition(0, 0);
        }});

        // 初始化购物车 item
        cartItem.put("product_id", String.valueOf(productId));
        // nz turns missing extras into empty strings, so later isEmpty and startsWith calls on
        // these keys are not made on null.
        cartItem.put("product_image", nz(getIntent().getStringExtra("product_image")));
        cartItem.put("list_image", nz(getIntent().getStringExtra("product_image")));
        cartItem.put("product_name", nz(getIntent().getStringExtra("product_name")));
        cartItem.put("product_link", nz(getIntent().getStringExtra("product_link")));
        if (!cartItem.get("product_name").isEmpty()) tvName.setText(cartItem.get("product_name"));
        // Only values starting with http are handed to ImageLoader; anything else leaves the
        // layout's default image.
        if (cartItem.get("product_image").startsWith("http")) ImageLoader.load(img, cartItem.get("product_image"));

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); }});
        findViewById(R.id.btnCust).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ServiceHelper.show(ProductActivity.this); }});
        findViewById(R.id.btnCartGo).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { go(CartActivity.class, null); }});
        btnAddCart.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A false result from Cart.add is reported as the item already being in the cart.
            if (Cart.add(ProductActivity.this, cartItem)) Toast.makeText(ProductActivity.this, "已加入购物车", Toast.LENGTH_SHORT).show();
            else Toast.makeText(ProductActivity.this, "已在购物车中", Toast.LENGTH_SHORT).show();
        }});

        // 分享：复制到剪贴板
        if (btnShare != null) btnShare.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String name = cartItem.get("product_name");
            // Prefers the stored share domain; when it does not start with http, the current API
            // base is used instead.
            String base = UserPrefs.getShareDomain(ProductActivity.this);
            if (!base.startsWith("http")) base = Api.currentBase(ProductActivity.this);
            // Strips trailing slashes so the appended paths join with exactly one slash.
            base = base.replaceAll("/+$", "");
            String img2 = cartItem.get("list_image");
            if (img2 == null || img2.isEmpty()) img2 = cartItem.get("product_image");
            if (img2 == null) img2 = "";
            // This download link is itself URL-encoded and nested inside the package link as the
            // dl parameter, so it survives as a single query value.
            String shareUrl = base + "/download.html?p=" + productId + "&t=" + enc(name) + "&m=" + enc(mMeta);
            String dl = base + "/pkg.html?p=" + enc(String.valueOf(productId)) + "&name=" + enc(name) + "&meta=" + enc(mMeta) + "&rent=" + enc(mRent) + "&img=" + enc(img2) + "&dl=" + enc(shareUrl) + "&app=" + enc(base + "/app.html");
            try {
                ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Only the package link is copied; any exception from the clipboard service is
                // shown in a toast instead of ending the click.
                cb.setPrimaryClip(ClipData.newPlainText("分享链接", dl));
                Toast.makeText(ProductActivity.this, "分享链接已复制，粘贴给朋友就能打开", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) { Toast.makeText(ProductActivity.this, "复制失败：" + ex.getMessage(), Toast.LENGTH_SHORT).show(); }
        }});

        // 立即办理统一跳提交订单页；是否三证由「三证要求」展示（上面已渲染）。
        btnApply.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goBuy(); }});

        // Runs after every listener is attached, so buttons work while the detail is still
        // loading.
        load();
    }

    /**
     * A null string throws on trim and, like any parse failure, is caught and gives 0.
     */
    private long parseId(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; } }

    /** 下单主流程：跳转提交订单页，带上套餐信息、三证要求与价格。 */
    private void goBuy() {
        Intent it = new Intent(ProductActivity.this, SubmitActivity.class);
        it.putExtra("product_id", String.valueOf(productId));
        it.putExtra("product_name", cartItem.get("product_name"));
        it.putExtra("product_link", productLink);
        it.putExtra("idcard_photo", idcardPhoto);
        // The price key is written only by fill, so before that the extra is sent as an empty
        // string.
        String pr = cartItem.get("price");
        it.putExtra("price", pr == null ? "" : pr);
        startActivity(it);
        // Slides the order page up with no exit animation for this screen.
        overridePendingTransition(R.anim.sheet_up, 0);
    }

    private void load() {
        progress.setVisibility(View.VISIBLE);
        // Both callbacks hide the progress bar first, so it never stays visible after a result or
        // an error.
        new Api(this).productDetail(productId, new Net.Cb() {
            public void ok(String s) {
                progress.setVisibility(View.GONE);
                // 统一挖出套餐对象
                String obj = digDetail(s);
                // Anything that is not a JSON object string, including a literal "null", goes to
                // the card-data fallback instead of fill.
                if (obj == null || obj.trim().isEmpty() || "null".equals(obj.trim()) || !obj.trim().startsWith("{")) {
                    // 详情拿不到/不是对象 → 用卡片已有数据兜底渲染
                    AppLog.w("Product", "详情接口返回空数据，启用兜底渲染（" + s + "）");
                    fillFallback();
                    return;
                }
                fill(obj);
            }
            public void err(String m) {
                progress.setVisibility(View.GONE);
                // Errors are shown in the title view; the rest of the page keeps the intent data.
                tvName.setText("加载失败：" + m);
            }
        });
    }

    /** 用接口详情 + 卡片已有数据填充页面 */
    private void fill(String r) {
        if (r == null) return;

        // 标题：接口优先，否则保留卡片传入的
        String name = nz(Net.get(r, "name"));
        // The name is also copied into the cart item so add-to-cart and goBuy use the server name.
        if (!name.isEmpty()) { tvName.setText(name); cartItem.put("product_name", name); }

        // 副标题
        String subt = nz(Net.get(r, "subtitle"));
        if (!subt.isEmpty()) { tvSub.setVisibility(View.VISIBLE); tvSub.setText(subt); }

        // 价格：月租优先 current_monthly/monthly/price（别名兜底），回退到原价 origin_price/original_monthly/market_price，都没才"价格详询"
        String price = nz(firstVal(r, "current_monthly", "monthly", "price", "set_meal_price", "now_price"));
        String orig = nz(firstVal(r, "original_monthly", "origin_price", "market_price"));
        if (!price.isEmpty()) tvPrice.setText("¥" + price);
        else if (!orig.isEmpty()) tvPrice.setText("¥" + orig);
        else tvPrice.setText("价格详询");
        // ltime is shown in preference to top_up: with price 29 and ltime 12 the note reads "/月"
        // followed by a line "优惠期 12 个月", and top_up is not shown.
        String ltime = nz(Net.get(r, "ltime")), top = nz(Net.get(r, "top_up"));
        StringBuilder pn = new StringBuilder();
        if (!price.isEmpty() || !orig.isEmpty()) pn.append("/月");
        if (!ltime.isEmpty() && !"0".equals(ltime)) pn.append("\n优惠期 ").append(ltime).append(" 个月");
        else if (!top.isEmpty() && !"0".equals(top)) pn.append("\n首充 ").append(top).append(" 元");
        tvPriceNote.setText(pn.toString());

        // 加购价格：接口无价时从标题里提取（如"29元"）
        String priceForCart = !price.isEmpty() ? price : (!orig.isEmpty() ? orig : extractPrice(name));
        if (priceForCart != null && !priceForCart.isEmpty()) cartItem.put("price", priceForCart);

        // 封面图（详情无图则沿用卡片）
        String image = nz(Net.get(r, "product_image"));
        // cartItem's product_image was set through nz, so this fallback is never null; a non-http
        // value there means no image is loaded.
        if (!image.startsWith("http")) image = cartItem.get("product_image");
        if (image.startsWith("http")) { ImageLoader.load(img, image); cartItem.put("product_image", image); }

        // 运营商角标
        String op = nz(Net.get(r, "operator")).replace("中国", "");
        if (!op.isEmpty()) { badgeOp.setVisibility(View.VISIBLE); badgeOp.setText(op); badgeOp.setBackgroundResource(opBadgeBg(op)); cartItem.put("operator", op); }

        // 标签
        String current = nz(Net.get(r, "current")), directional = nz(Net.get(r, "directional")), telephone = nz(Net.get(r, "telephone"));
        // Clearing first keeps chips from piling up if fill runs again.
        chipRow.removeAllViews();
        // Zero or empty amounts are skipped, so a plan with no directional data shows no chip for
        // it.
        if (!current.isEmpty() && !"0".equals(current)) addChip(current + "G 通用流量");
        if (!directional.isEmpty() && !"0".equals(directional)) addChip(directional + "G 定向流量");
        if (!telephone.isEmpty() && !"0".equals(telephone)) addChip(telephone + "分钟通话");

        // 分享用
        mRent = !price.isEmpty() ? price : orig;
        // Uses the same price-then-original choice as the displayed price, so the share text
        // matches the page.
        mMeta = buildMeta(op, !price.isEmpty() ? price : orig, current, telephone, ltime);

        // 套餐详情字段：每项一行
        detailBox.removeAllViews();
        // Rows appear in this fixed order; the ID requirement row is appended at the end of fill,
        // after the link and idcard_photo are read.
        addRow("月租", !price.isEmpty() ? price + " 元/月" : (!orig.isEmpty() ? orig + " 元/月" : "—"));
        addRow("通用流量", nonZero(current, "G"));
        addRow("定向流量", nonZero(directional, "G"));
        addRow("通话时长", nonZero(telephone, "分钟"));
        addRow("优惠期", nonZero(ltime, "个月"));
        addRow("办理年龄", parseAgeRange(nz(Net.get(r, "age_range"))));
        addRow("归属地", parseGsd(nz(Net.get(r, "gsd_info")), nz(Net.get(r, "city_name"))));
        addRow("首充金额", nonZero(top, "元"));
        String chargeDesc = nz(Net.get(r, "charge_description"));
        if (!chargeDesc.isEmpty()) addRow("充值说明", chargeDesc);

        // 套餐介绍图文：优先真实详情图 detail_image / detail_images …
        buildDetailImages(collectDetailImages(r));

        // 办理链接：详情无有效链接则沿用卡片
        String pl = nz(Net.get(r, "product_link"));
        // Only an http link from the detail replaces the one passed in the intent.
        productLink = pl.startsWith("http") ? pl : cartItem.get("product_link");
        int id = 0;
        // A missing or non-integer idcard_photo leaves id at 0, which takes the no-documents
        // branch below.
        try { id = Integer.parseInt(nz(Net.get(r, "idcard_photo")).trim()); } catch (Exception ignored) {}
        idcardPhoto = id;
        // 线上自主办理：三证信息已预填
        String atc = nz(Net.get(r, "active_type"));
        // Any of these keywords in active_type marks the plan as online, which changes the
        // document note and the ID requirement row.
        boolean online = atc.contains("自主") || atc.contains("自助") || atc.contains("线上") || atc.contains("自助激活");
        // 统一走提交订单页：idcard_photo>0 展示三证提交，==0 展示官方办理；都进 SubmitActivity。
        mode = 0;
        // A positive idcard_photo shows the document section and hides the official section; 0 or
        // less does the opposite. The button text is the same in both cases.
        if (id > 0) {
            threeSection.setVisibility(View.VISIBLE);
            officialSection.setVisibility(View.GONE);
            btnApply.setText("立即办理");
            buildThree(id, online);
        } else {
            threeSection.setVisibility(View.GONE);
            officialSection.setVisibility(View.VISIBLE);
            btnApply.setText("立即办理");
            if (officialNote != null) officialNote.setText("该套餐无需提交三证，下单信息仅用于运营商实名入网与物流配送，在 APP 内即可完成办理。");
        }
        // Three outcomes: positive id with online gives "预填", positive id without online asks for
        // documents at activation, otherwise none.
        addRow("三证要求", id > 0 ? (online ? "需要上传（线上已预填）" : "需要上传（激活时补充）") : "无需上传");
    }

    /** 详情接口没拿全时，用卡片已有数据兜一份底，避免页面卡死 */
    private void fillFallback() {
        // 标题/主图/价格——只用卡片已有的
        String name = cartItem.get("product_name");
        // name and image come from nz, so they are never null here.
        if (!name.isEmpty()) tvName.setText(name);
        String image = cartItem.get("product_image");
        if (image.startsWith("http")) ImageLoader.load(img, image);
        // cartItem's price is written only in fill, which this path replaces, so here it is
        // normally absent and the price shows as 价格详询.
        String price = nz(cartItem.get("price"));
        tvPrice.setText(price.isEmpty() ? "价格详询" : "¥" + price);
        tvPriceNote.setText(price.isEmpty() ? "" : "/月");

        detailBox.removeAllViews();
        addRow("套餐名称", name.isEmpty() ? "—" : name);
        addRow("参考月租", price.isEmpty() ? "以详情为准" : price + " 元/月");
        // idcardPhoto is likewise set only in fill, so on this path it stays at its initial 0.
        addRow("三证要求", idcardPhoto > 0 ? "需要上传" : "无需上传");
        // 提示参数尚未同步
        TextView tip = new TextView(this);
        tip.setText("详细参数还没同步过来，不影响加购和办理。");
        tip.setTextColor(getResources().getColor(R.color.text_sub));
        tip.setTextSize(12);
        tip.setPadding(0, dp(8), 0, 0);
        detailBox.addView(tip);

        // 兜底一律按官方办理展示
        threeSection.setVisibility(View.GONE);
        officialSection.setVisibility(View.VISIBLE);
        if (officialNote != null) officialNote.setText("该套餐无需提交三证，下单信息仅用于运营商实名入网与物流配送，在 APP 内即可完成办理。");
        btnApply.setText("立即办理");
        // Repeats the hide done in the ok callback.
        progress.setVisibility(View.GONE);
        AppLog.i("Product", "已用兜底渲染套餐 " + productId);
    }

    /** 详情图文：检测到真实图片URL（<img>标签或JSON数组）则逐张加载；否则展示图文占位。 */
    private void buildDetailImages(String raw) {
        // Clearing first means a second call replaces the images instead of adding to them.
        imgBox.removeAllViews();
        List<String> urls = new ArrayList<String>();
        if (raw != null && !raw.trim().isEmpty() && !"null".equals(raw.trim())) {
            // HTML with img tags takes priority; a JSON array is tried only when no "<img"
            // appears.
            if (raw.contains("<img")) {
                Matcher m = RE_IMG.matcher(raw); // 从 <img> 提取 src
                // At most 12 URLs are collected; src values not starting with http are skipped but
                // do not count toward the limit.
                while (m.find() && urls.size() < 12) {
                    String u = m.group(1);
                    if (u != null && u.startsWith("http")) urls.add(u);
                }
            } else if (raw.trim().startsWith("[")) { // 纯数组形式
                Matcher m = Pattern.compile("\"(https?://[^\"]+)\"").matcher(raw);
                while (m.find() && urls.size() < 12) urls.add(m.group(1));
            }
        }
        // No usable URL gives a single text note instead of images.
        if (urls.isEmpty()) {
            TextView f = new TextView(this); f.setText("图文介绍以官方办理页为准");
            f.setTextColor(getResources().getColor(R.color.text_sub)); f.setTextSize(13);
            imgBox.addView(f); return;
        }
        int i = 0;
        for (String u : urls) { // 逐张加载
            ImageView iv = new ImageView(this);
            iv.setAdjustViewBounds(true);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setBackgroundResource(R.drawable.bg_image_round);
            // Clips each image to the outline of its rounded background.
            iv.setClipToOutline(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(8);
            iv.setLayoutParams(lp);
            // Keeps the source URL on the view itself.
            iv.setTag(u); // 记录原图地址
            // Numbering starts at 1, so the first image is described as "套餐介绍图 1".
            i++; iv.setContentDescription("套餐介绍图 " + i);
            ImageLoader.load(iv, u, 1080);
            imgBox.addView(iv);
        }
    }

    /** 三证：上传位+顺序+提示（按 idcard_photo 判断） */
    private void buildThree(int idcard, boolean online) {
        // The section is optional in the layout; without it nothing is drawn, and threeNote is not
        // touched.
        if (threeBox == null) return;
        threeBox.removeAllViews();
        String[] names = {"身份证人像面", "身份证国徽面", "免冠照"};
        for (int i = 0; i < 3; i++) {
            LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            // Width 0 with weight 1 splits the row into three equal columns.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); c.setLayoutParams(lp);
            TextView n = new TextView(this); n.setText(String.valueOf(i + 1)); n.setTextColor(0xFFFFFFFF); n.setTextSize(14); n.setTypeface(null, android.graphics.Typeface.BOLD); n.setGravity(android.view.Gravity.CENTER);
            n.setBackgroundResource(R.drawable.bg_badge_op); n.setWidth(dp(30)); n.setHeight(dp(30));
            TextView t = new TextView(this); t.setText(names[i]); t.setTextColor(getResources().getColor(R.color.text_sub)); t.setTextSize(12); t.setGravity(android.view.Gravity.CENTER);
            LinearLayout.LayoutParams lt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); lt.topMargin = dp(6); t.setLayoutParams(lt);
            c.addView(n); c.addView(t); threeBox.addView(c);
        }
        // Only the highest matching level is named: idcard_photo 3 adds （含公安码）, 4 or more adds
        // （含一证通查）, and 1 adds nothing.
        String tag = idcard >= 4 ? "（含一证通查）" : (idcard >= 3 ? "（含公安码）" : (idcard >= 2 ? "（含学生证）" : ""));
        // The online note never includes the level tag; only the offline note lists the documents
        // with it.
        if (online) threeNote.setText("该套餐支持线上办理，三证信息已预填，下单时确认即可，无需手动上传。信息仅用于运营商实名入网。");
        else threeNote.setText("该套餐需激活时补充三证（身份证人像面 / 国徽面 / 免冠照" + tag + "），下单后按短信指引完成实名激活。信息仅用于运营商实名入网。");
    }

    /** 运营商角标底色 */
    private static int opBadgeBg(String op) {
        if ("移动".equals(op)) return R.drawable.bg_badge_yd;
        if ("联通".equals(op)) return R.drawable.bg_badge_lt;
        if ("电信".equals(op)) return R.drawable.bg_badge_dx;
        if ("广电".equals(op)) return R.drawable.bg_badge_gd;
        if ("物联网".equals(op)) return R.drawable.bg_badge_wl;
        // Any operator not listed, including names that kept other prefixes, gets the generic
        // badge.
        return R.drawable.bg_badge_op;
    }

    /** 从套餐标题里提取价格，兼容 "29元"、"29 元" 等写法 */
    private static String extractPrice(String s) {
        // null is returned rather than an empty string; the caller checks for both.
        if (s == null || s.isEmpty()) return null;
        Matcher m = RE_PRICE.matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private void addChip(String text) {
        TextView c = new TextView(this); c.setText(text); c.setTextSize(11);
        c.setTextColor(getResources().getColor(R.color.tag_red_tx)); c.setBackgroundResource(R.drawable.bg_tag_red);
        c.setPadding(dp(7), dp(3), dp(7), dp(3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.rightMargin = dp(6); c.setLayoutParams(lp);
        chipRow.addView(c);
    }

    private String nonZero(String v, String unit) {
        // Treats only "0" as zero, so a value such as "0.0" is shown with its unit.
        return (v == null || v.isEmpty() || "0".equals(v)) ? "—" : v + unit;
    }

    private String parseAgeRange(String s) {
        if (s == null || s.isEmpty()) return "—";
        // Takes the first two numbers split by any non-digits: "18至65周岁" gives "18-65 岁"; a single
        // number is returned unchanged.
        Matcher m = Pattern.compile("(\\d+)\\D+(\\d+)").matcher(s);
        if (m.find()) return m.group(1) + "-" + m.group(2) + " 岁";
        return s;
    }

    private String parseGsd(String gsd, String fallbackCity) {
        // gsd_info is treated as a JSON object string; city_name is tried first, then city_code,
        // then the top-level city name, then a dash.
        if (gsd == null || gsd.isEmpty()) return fallbackCity.isEmpty() ? "—" : fallbackCity;
        String city = Net.get(gsd, "city_name");
        if (city != null && !city.isEmpty()) return city;
        String code = Net.get(gsd, "city_code");
        return (code != null && !code.isEmpty()) ? code : (fallbackCity.isEmpty() ? "—" : fallbackCity);
    }

    /**
     * Joins the parts with '|'; with op 移动, rent 29, current 30, tele 100 and ltime 12 the result
     * is 30G 通用流量|100分钟通话|1年优惠期|移动官方|月租29元|免费包邮到家.
     */
    private static String buildMeta(String op, String rent, String current, String tele, String ltime) {
        ArrayList<String> parts = new ArrayList<String>();
        if (!isZero(current)) parts.add(current + "G 通用流量");
        if (!isZero(tele)) parts.add(tele + "分钟通话");
        if (!isZero(ltime)) {
            // Any parse failure leaves m at 0, which gives the generic 优惠资费 label.
            int m = 0; try { m = (int) Float.parseFloat(firstNum(ltime)); } catch (Exception ignored) {}
            String prom;
            // 240 months or more counts as long term; 12 to 239 is shown in whole years by integer
            // division, so 30 months gives 2年优惠期.
            if (m >= 240) prom = "长期优惠";
            else if (m >= 12) prom = (m / 12) + "年优惠期";
            else if (m <= 0) prom = "优惠资费";
            else prom = m + "个月优惠期";
            parts.add(prom);
        }
        // The operator, rent and shipping parts are always present, with generic wording when a
        // value is empty or zero.
        parts.add(isZero(op) ? "正规套餐" : op + "官方");
        parts.add(isZero(rent) ? "月租低" : "月租" + firstNum(rent) + "元");
        parts.add("免费包邮到家");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) { if (i > 0) s.append("|"); s.append(parts.get(i)); }
        return s.toString();
    }
    /**
     * Unlike nonZero, also treats "0.0" as zero.
     */
    private static boolean isZero(String v) { return v == null || v.isEmpty() || "0".equals(v) || "0.0".equals(v); }
    private static String firstNum(String s) {
        if (s == null) return "";
        // With no digits in s, the input is returned unchanged rather than an empty string.
        Matcher m = Pattern.compile("\\d+(?:\\.\\d+)?").matcher(s); return m.find() ? m.group() : s;
    }
    /**
     * Maps null to an empty string; any other value passes through unchanged.
     */
    private static String nz(String s) { return s == null || s.isEmpty() ? "" : s; }
    /** 取第一个非空字段（接口详情字段名不统一，按别名兜底） */
    private static String firstVal(String json, String... keys) {
        if (json == null) return "";
        for (String k : keys) {
            String v = Net.get(json, k);
            // Blank values and the literal string "null" are skipped, so the next alias is tried;
            // the winner is returned trimmed.
            if (v != null && !v.trim().isEmpty() && !"null".equals(v.trim())) return v.trim();
        }
        return "";
    }
    /** 取详情图（按别名依次查找第一个非空字段） */
    private static String collectDetailImages(String json) {
        // Keys are tried in this order and the first non-blank value is returned untrimmed for
        // buildDetailImages to parse.
        String[] keys = {"detail_image","detail_images","images","image_list","detail_imgs","img_list","pictures","pic","imgs"};
        for (String k : keys) {
            String v = Net.get(json, k);
            if (v != null && !v.trim().isEmpty() && !"null".equals(v.trim())) return v;
        }
        return "";
    }

    /** 从接口返回里挖出套餐对象。兼容 data 里套一层 data/item/goods/info、data.list 为数组、整串直接是对象几种形态 */
    private String digDetail(String s) {
        if (s == null) return null;
        String d = Net.get(s, "data");
        // Only a data value that starts with '{' is unwrapped; strings, arrays or a missing data
        // fall through below.
        if (d != null && d.trim().startsWith("{")) {
            // data 是个对象：可能再套一层
            String inner = Net.get(d, "data"); // data.data
            if (inner != null && inner.trim().startsWith("{")) return inner;
            inner = Net.get(d, "item");
            if (inner != null && inner.trim().startsWith("{")) return inner;
            inner = Net.get(d, "goods");
            if (inner != null && inner.trim().startsWith("{")) return inner;
            inner = Net.get(d, "info");
            if (inner != null && inner.trim().startsWith("{")) return inner;
            // data.list 是数组 → 取第一项
            String lst = Net.get(d, "list");
            if (lst != null && lst.trim().startsWith("[")) {
                String first = arrayItem(lst, 0);
                if (first != null) return first;
            }
            // 否则 data 本身就是对象
            return d;
        }
        // data 不是对象 → 尝试整串里带 name 的对象
        String obj = Net.extractObject(s);
        // The extracted object is accepted only if it has a name key.
        if (obj != null && obj.trim().startsWith("{") && Net.get(obj, "name") != null) return obj;
        // May be null or a non-object string; load's check sends both to fillFallback.
        return d; // 原样返回，调用方判空走兜底
    }

    /** 从 [{...},{...}] 字符串里取第 idx 个元素（简易括号切分） */
    private static String arrayItem(String arr, int idx) {
        if (arr == null) return null;
        int start = arr.indexOf('[');
        if (start < 0) return null;
        int depth = 0, inStr = 0, objStart = -1, count = 0;
        for (int i = start; i < arr.length(); i++) {
            char c = arr.charAt(i);
            // Characters inside a string literal, including escaped quotes skipped by jumping over
            // the next character, never affect depth or element bounds.
            if (inStr != 0) {
                if (c == '\\') { i++; continue; }
                if (c == '"') inStr = 0;
                continue;
            }
            if (c == '"') { inStr = 1; continue; }
            // Braces and brackets both nest, so commas inside an element never end it.
            if ((c == '{' || c == '[') && depth == 1 && objStart < 0) objStart = i;
            if (c == '{' || c == '[') { depth++; continue; }
            if (c == '}' || c == ']') {
                if (--depth == 1 && objStart >= 0) {
                    if (count == idx) return arr.substring(objStart, i + 1);
                    count++; objStart = -1;
                }
                continue;
            }
            // Objects and arrays close on their own bracket first, so a comma at depth 1 finds
            // no open element of theirs.
            if (c == ',' && depth == 1 && objStart >= 0) {
                if (count == idx) return arr.substring(objStart, i);
                count++; objStart = -1;
            }
        }
        // Returned when the array has fewer than idx + 1 elements that were closed.
        return null;
    }

    private void addRow(String k, String v) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0, dp(7), 0, dp(7));
        // The key column has a fixed width of 84dp, so values line up; the value takes the
        // remaining width through weight 1.
        TextView tk = new TextView(this); tk.setText(k); tk.setTextColor(getResources().getColor(R.color.text_sub)); tk.setTextSize(14); tk.setWidth(dp(84));
        TextView tv = new TextView(this); tv.setText(v == null || v.isEmpty() ? "—" : v); tv.setTextColor(getResources().getColor(R.color.text_main)); tv.setTextSize(14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); tv.setLayoutParams(lp);
        row.addView(tk); row.addView(tv); detailBox.addView(row);
    }

    /**
     * Rounds density times v, e.g. density 2.75 and 8dp gives 22 pixels.
     */
    private int dp(int v) { return Math.round(getResources().getDisplayMetrics().density * v); }
    /**
     * Encodes as UTF-8 form data; null becomes an empty value and any encoding failure returns an
     * empty string.
     */
    private static String enc(String s) { try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; } }
}

package com.meltavik.sim;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * 提交订单：ProductActivity.goBuy（立即办理）与 CartActivity.checkout（去结算）都进这里。
 * 填办卡信息、选号、按 idcard_photo 上传三证，再 push_order；成功后转到办理进度页。
 */
public class SubmitActivity extends BaseActivity {
    // 与 ProductActivity.buildThree 的三证顺序一致，也是 push_order 的三个字段
    private static final String[] SLOT_NAMES = {"身份证人像面", "身份证国徽面", "免冠照"};
    private static final String[] SLOT_KEYS = {"idcard_front", "idcard_back", "idcard_head"};
    // 上传前缩到的最大宽度，证件照看得清即可，也不让请求过大
    private static final int MAX_W = 1280;
    private static final String PHONE_MSG = "请先设置默认手机号";

    private long productId;
    private String goodsName, qty;
    // -1 = 来自购物车，没带 idcard_photo，需要从详情补读
    private int idcardPhoto;
    private final String[] urls = new String[3];
    private ImageView[] imgs;

    private EditText etName, etMobile, etCard, etAddress;
    private Spinner spPhone;
    private View cardPickBox, photoCard, failHelpCard;
    private TextView tvCardHint, tvResult, btnSubmit;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Net.initSsl(this);
        setContentView(R.layout.activity_submit);
        Intent it = getIntent();
        try { productId = Long.parseLong(it.getStringExtra("product_id").trim()); } catch (Exception e) { productId = 0; }
        goodsName = nz(it.getStringExtra("product_name"));
        String price = nz(it.getStringExtra("price"));
        qty = nz(it.getStringExtra("qty"));
        if (!qty.matches("\\d+") || Integer.parseInt(qty) < 1) qty = "1";
        idcardPhoto = it.getIntExtra("idcard_photo", -1);

        etName = findViewById(R.id.etName);
        etMobile = findViewById(R.id.etMobile);
        etCard = findViewById(R.id.etCard);
        etAddress = findViewById(R.id.etAddress);
        spPhone = findViewById(R.id.spPhone);
        cardPickBox = findViewById(R.id.cardPickBox);
        photoCard = findViewById(R.id.photoCard);
        failHelpCard = findViewById(R.id.failHelpCard);
        tvCardHint = findViewById(R.id.tvCardHint);
        tvResult = findViewById(R.id.tvResult);
        btnSubmit = findViewById(R.id.btnSubmit);
        imgs = new ImageView[]{findViewById(R.id.imgFront), findViewById(R.id.imgBack), findViewById(R.id.imgHead)};

        ((TextView) findViewById(R.id.tvGoods)).setText(goodsName);
        String pt = price.isEmpty() ? "价格详询" : "¥" + price + "/月";
        if (!"1".equals(qty)) pt += "  × " + qty;
        ((TextView) findViewById(R.id.tvPrice)).setText(pt);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); }});
        findViewById(R.id.btnContact).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { ServiceHelper.show(SubmitActivity.this); }});
        findViewById(R.id.btnRefreshCard).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { loadCards(); }});
        btnSubmit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { submit(); }});
        int[] slots = {R.id.slotFront, R.id.slotBack, R.id.slotHead};
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            findViewById(slots[i]).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, idx);
            }});
        }

        // 手机号不可在此修改：只显示默认号，没有时先让用户设置
        PhoneGate.ensure(this, fillPhone);
        loadCards();
        if (idcardPhoto >= 0) photoCard.setVisibility(idcardPhoto > 0 ? View.VISIBLE : View.GONE);
        else new Api(this).productDetail(productId, new Net.Cb() {
            public void ok(String body) {
                try { idcardPhoto = Integer.parseInt(Net.get(Net.get(body, "data"), "idcard_photo").trim()); } catch (Exception e) { idcardPhoto = 0; }
                photoCard.setVisibility(idcardPhoto > 0 ? View.VISIBLE : View.GONE);
            }
            public void err(String m) { idcardPhoto = 0; }
        });
    }

    private final Runnable fillPhone = new Runnable() {
        public void run() { etMobile.setText(UserPrefs.getDefaultPhone(SubmitActivity.this)); }
    };

    /** 取一批可选号码；套餐没有号码池（空数组）时整块隐藏 */
    private void loadCards() {
        tvCardHint.setText("正在加载可选号码…");
        new Api(this).getCard(productId, new Net.Cb() {
            public void ok(String body) {
                List<String> nums = Net.splitStrings(Net.get(body, "data"));
                if (nums.isEmpty()) { cardPickBox.setVisibility(View.GONE); return; }
                ArrayAdapter<String> ad = new ArrayAdapter<String>(SubmitActivity.this, android.R.layout.simple_spinner_item, nums);
                ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spPhone.setAdapter(ad);
                cardPickBox.setVisibility(View.VISIBLE);
                tvCardHint.setText("选一个喜欢的号码，不满意点「换一批」");
            }
            public void err(String m) { tvCardHint.setText("号码加载失败：" + m + "，点「换一批」重试"); }
        });
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (res != RESULT_OK || data == null || data.getData() == null || req < 0 || req > 2) return;
        upload(req, data.getData());
    }

    /** 读图 → 缩到 MAX_W 宽 → JPEG base64 上传；槽位只记服务端答复的地址 */
    private void upload(final int slot, Uri uri) {
        urls[slot] = null;
        Bitmap bm;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            try { bm = BitmapFactory.decodeStream(in); } finally { in.close(); }
        } catch (Exception e) { bm = null; }
        if (bm == null) { Toast.makeText(this, "图片读取失败，请换一张", Toast.LENGTH_SHORT).show(); return; }
        if (bm.getWidth() > MAX_W) bm = Bitmap.createScaledBitmap(bm, MAX_W, bm.getHeight() * MAX_W / bm.getWidth(), true);
        imgs[slot].setImageBitmap(bm);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
        new Api(this).uploadImage(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), new Net.Cb() {
            public void ok(String body) {
                String url = Net.get(Net.get(body, "data"), "url");
                if (url != null && !url.isEmpty()) {
                    urls[slot] = url;
                    Toast.makeText(SubmitActivity.this, SLOT_NAMES[slot] + "已上传", Toast.LENGTH_SHORT).show();
                    return;
                }
                String msg = Net.get(body, "msg");
                Toast.makeText(SubmitActivity.this, SLOT_NAMES[slot] + "上传失败：" + (msg == null ? "请重试" : msg), Toast.LENGTH_SHORT).show();
            }
            public void err(String m) { Toast.makeText(SubmitActivity.this, SLOT_NAMES[slot] + "上传失败：" + m, Toast.LENGTH_SHORT).show(); }
        });
    }

    /** 第一个缺失或不对的项，全部通过为 null */
    private String problem(String name, String mobile, String card, String address) {
        if (name.isEmpty()) return "请填写姓名";
        if (!UserPrefs.isValidPhone(mobile)) return PHONE_MSG;
        if (!card.matches("\\d{17}[\\dXx]")) return "请填写正确的 18 位身份证号";
        if (address.isEmpty()) return "请填写收货地址";
        if (idcardPhoto > 0) for (int i = 0; i < 3; i++) if (urls[i] == null) return "请上传" + SLOT_NAMES[i];
        return null;
    }

    private void submit() {
        final String name = etName.getText().toString().trim(), mobile = etMobile.getText().toString().trim();
        String card = etCard.getText().toString().trim(), address = etAddress.getText().toString().trim();
        String p = problem(name, mobile, card, address);
        if (p != null) {
            Toast.makeText(this, p, Toast.LENGTH_SHORT).show();
            // 手机号在这里改不了，只能回到设置弹窗
            if (PHONE_MSG.equals(p)) PhoneGate.ensure(this, fillPhone);
            return;
        }
        String order;
        try {
            JSONObject o = new JSONObject();
            o.put("goods_id", productId);
            o.put("goods_name", goodsName);
            o.put("name", name);
            o.put("mobile", mobile);
            o.put("idcard", card);
            o.put("address", address);
            boolean pick = cardPickBox.getVisibility() == View.VISIBLE && spPhone.getSelectedItem() != null;
            o.put("select_mobile", pick ? spPhone.getSelectedItem().toString() : "");
            for (int i = 0; i < 3; i++) o.put(SLOT_KEYS[i], urls[i] == null ? "" : urls[i]);
            o.put("qty", Integer.parseInt(qty));
            order = o.toString();
        } catch (Exception e) { return; }
        failHelpCard.setVisibility(View.GONE);
        btnSubmit.setEnabled(false);
        btnSubmit.setText("提交中…");
        new Api(this).pushOrder(order, new Net.Cb() {
            public void ok(String body) {
                String sn = Net.get(Net.get(body, "data"), "order_sn");
                if (sn == null || sn.isEmpty()) {
                    String msg = Net.get(body, "msg");
                    showFail(msg == null || msg.isEmpty() ? "服务器未返回订单号" : msg);
                    return;
                }
                OrderTrack.add(SubmitActivity.this, sn, mobile, goodsName);
                Toast.makeText(SubmitActivity.this, "下单成功，订单号 " + sn, Toast.LENGTH_LONG).show();
                go(OrderTrackActivity.class, null);
                finish();
            }
            public void err(String m) { showFail(m); }
        });
    }

    /** 拒单或网络错误：原因留在页面上，并给出联系客服 */
    private void showFail(String msg) {
        btnSubmit.setEnabled(true);
        btnSubmit.setText("提交订单");
        tvResult.setText("下单未成功：" + msg);
        failHelpCard.setVisibility(View.VISIBLE);
    }

    private static String nz(String s) { return s == null ? "" : s; }
}

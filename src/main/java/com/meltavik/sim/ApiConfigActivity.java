package com.meltavik.sim;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

// APP 基础地址（网络服务）—— 只做展示 + 测试 + 可选自定义覆盖。真正的故障切换由 Api 内部候选域名自动完成，
// 普通用户无需动。自定义框留空=自动；填了备用地址则优先尝试该地址。
public class ApiConfigActivity extends BaseActivity {
    private static final String KEY_OVERRIDE = "api_base_override";
    private TextView tvMode, tvBase;
    private EditText etCustom;
    private Button btnTest, btnSave;
    private SharedPreferences prefs;
    private boolean isCustom = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Net is initialized with this context before any request from this screen.
        Net.initSsl(this);
        setContentView(R.layout.activity_apiconfig);
        prefs = getSharedPreferences("sim_pref", MODE_PRIVATE);
        // A stored but blank override counts as not custom, the same rule Api.currentBase applies.
        isCustom = prefs.getString(KEY_OVERRIDE, null) != null && !prefs.getString(KEY_OVERRIDE, "").trim().isEmpty();

        tvMode = findViewById(R.id.tvMode);
        tvBase = findViewById(R.id.tvBase);
        etCustom = findViewById(R.id.etCustom);
        btnTest = findViewById(R.id.btnTest);
        btnSave = findViewById(R.id.btnSave);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });

        // 自定义框只回填已填的覆盖地址（空=自动）
        String saved = prefs.getString(KEY_OVERRIDE, "").trim();
        // The box is filled only for a non-empty override, so automatic mode leaves it empty.
        if (!saved.isEmpty()) etCustom.setText(saved);

        refreshStatus();

        btnTest.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { testConnection(); } });
        btnSave.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { save(); } });
    }

    /**
     * Converts dp to pixels, e.g. density 2.75 and 16 dp give 44.
     */
    private int dp(int v) { return Math.round(getResources().getDisplayMetrics().density * v); }
    /**
     * A null message becomes a fixed fallback; anything over 60 characters is cut to its first 60
     * plus an ellipsis.
     */
    private String safeMsg(String m) { if (m == null) return "未知错误"; return m.length() > 60 ? m.substring(0, 60) + "…" : m; }

    /**
     * Because effectiveBase prefers the last successful base, a just-saved override is not shown
     * until a request succeeds against it.
     */
    private void refreshStatus() {
        // 非技术用户只需知道「自动」与「当前实际地址（含故障切换后）」，无需看候选细节
        tvMode.setText(isCustom ? "自动（已设置备用网址）" : "自动");
        // 展示当前实际在用的地址（上次成功的地址，否则为自定义或默认地址）
        tvBase.setText(Api.effectiveBase(this));
    }

    private void testConnection() {
        String b = resolveTarget();
        // resolveTarget returns null only in custom mode with an empty box.
        if (b == null) { Toast.makeText(this, "请先填写备用网址，或保持「自动」", Toast.LENGTH_SHORT).show(); return; }
        // The button stays disabled until either callback restores it, so probes cannot overlap.
        btnTest.setEnabled(false); btnTest.setText("测试中…");
        // The elapsed time covers the whole round trip from just before the request until the ok
        // callback.
        final long t0 = System.currentTimeMillis();
        String url = b + "/api/app/product";
        // 服务端这里是 POST；用商品列表接口做连通性探测
        Net.postJson(url, "{\"page\":1,\"page_size\":1}", new Net.Cb() {
            public void ok(final String v) {
                final long dt = System.currentTimeMillis() - t0;
                runOnUiThread(new Runnable() { public void run() {
                    btnTest.setEnabled(true); btnTest.setText("测试连接");
                    // The button is restored first; the dialog is skipped once the activity is
                    // finishing, since its window is going away.
                    if (isFinishing()) return;   // 已返回：页面没了，不再弹窗
                    new AlertDialog.Builder(ApiConfigActivity.this)
                        .setTitle("连接正常").setMessage("当前可以正常打开，用时 " + dt + " 毫秒。")
                        .setPositiveButton("好的", null).show();
                } });
            }
            public void err(final String e) {
                runOnUiThread(new Runnable() { public void run() {
                    btnTest.setEnabled(true); btnTest.setText("测试连接");
                    if (isFinishing()) return;
                    new AlertDialog.Builder(ApiConfigActivity.this)
                        .setTitle("暂时连不上")
                        .setMessage("换个网络（Wi-Fi 与移动数据互换）后重试；若一直不行，请换一个备用网址或联系客服。")
                        .setPositiveButton("知道了", null).show();
                } });
            }
        });
    }

    // 取测试目标：已设置备用网址→用输入框里的地址（空则返回 null）；否则测默认地址
    private String resolveTarget() {
        if (isCustom) {
            String c = etCustom.getText().toString().trim().replaceAll("/+$", "");
            if (c.isEmpty()) return null;
            if (!c.startsWith("http")) c = "https://" + c;
            return c;
        }
        // Automatic mode probes only the built-in default, not the last successful or synced
        // bases.
        return Api.defaultBase(this);
    }

    private void save() {
        String c = etCustom.getText().toString().trim().replaceAll("/+$", "");
        if (c.isEmpty()) {
            // Removing the key makes candidateBases and currentBase fall back to their automatic
            // order.
            prefs.edit().remove(KEY_OVERRIDE).apply();
            isCustom = false;
            refreshStatus();
            Toast.makeText(this, "已恢复自动连接", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!c.startsWith("http")) c = "https://" + c;
        prefs.edit().putString(KEY_OVERRIDE, c).apply();
        isCustom = true;
        // The saved host is passed to Net.allowHostSuffix; a malformed URL throws and is ignored,
        // so the save still completes.
        try { Net.allowHostSuffix(new URL(c).getHost()); } catch (Exception e) {}
        refreshStatus();
        Toast.makeText(this, "已保存，返回首页刷新即可生效", Toast.LENGTH_LONG).show();
    }
}

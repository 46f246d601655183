/*
 * Runs a QR scanner as a local page inside a WebView and turns the scanned text into a product
 * detail screen. onCreate sets up the WebView, grants the page's media requests and loads the page
 * only once the native CAMERA permission is held. If that permission is denied, the screen closes.
 * The page calls back through the JsBridge object. peek checks a code and reports a plan name back
 * through window.__scanResult. onScan passes the text to handle, which either opens
 * ProductActivity with the extracted numeric ID or shows a toast and asks the page to resume
 * scanning. ID extraction tries the raw text, then one and then two URL-decoding passes.
 */
package com.meltavik.sim;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * 扫码 —— 用本地页面 scan.html 扫码。
 *
 * 识别到内容后经 JsBridge.onScan 回到这里：
 *  - 本站深链 zhishisim://xxxx / 含 product=xxxx 等参数 → 解析套餐ID直接进详情
 *  - 其他内容 → toast 拒绝，继续扫码。
 * 权限：CAMERA 首启在 Activity 弹请求；WebView 侧授权 PermissionRequest。
 */
public class ScanActivity extends BaseActivity {

    private WebView web;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Net.initSsl(this);
        setContentView(R.layout.activity_scan);

        web = findViewById(R.id.web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start media playback without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);          // 禁止本地文件读取
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // 回 UI 线程授权
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Grants every resource the page asked for, not only the camera.
                            request.grant(request.getResources());
                            AppLog.i("Scan", "已授予扫码页相机/麦克风权限");
                        } catch (Exception e) {
                            AppLog.w("Scan", "授予相机权限失败: " + e.getMessage());
                            // Denies on failure so the request is not left pending.
                            try { request.deny(); } catch (Exception ignored) {}
                        }
                    }
                });
            }
        });
        // The page reaches these methods through the global name "JsBridge". Only the
        // @JavascriptInterface methods are callable from it.
        web.addJavascriptInterface(new JsBridge(), "JsBridge");

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // 原生 CAMERA 权限（Android 6+ 危险权限需弹窗）
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1001 must match the check in onRequestPermissionsResult. The page loads
            // only from that callback.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1001);
        } else {
            // Taken below API 23, or when CAMERA is already granted.
            loadScan();
        }
    }

    private void loadScan() {
        web.loadUrl("file:///android_asset/scan.html");
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Any other code, or an empty result such as a dismissed dialog, counts as a denial. A
        // denial shows a toast and closes the screen.
        if (code == 1001 && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) loadScan();
        else {
            Toast.makeText(this, "未授予相机权限，无法扫码", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 识别到的二维码：能解析出本站套餐ID才打开套餐详情，其余一律拒绝并继续扫码。
     */
    private void handle(String raw) {
        // Blank text is ignored without a toast, and the page is not resumed here.
        if (raw == null || raw.trim().isEmpty()) return;
        AppLog.step("Scan", "确认打开: " + safeSub(raw, 80),
                "只打开识别为本站套餐的二维码，其余一律拒绝");

        final String pid = deepLinkPid(raw);
        if (pid != null) {
            Bundle b = new Bundle();
            b.putString("product_id", pid);
            go(ProductActivity.class, b);      // 取到套餐ID → 原生打开详情页
            // Finishing removes the scanner, so Back from the detail screen skips it.
            finish();
        } else {
            Toast.makeText(this, "仅支持扫描本站套餐二维码", Toast.LENGTH_LONG).show();
            resumeScan();   // 让扫码页继续识别下一个码
        }
    }

    /** 让扫码页继续识别（调 scan.html 的 resume()，存在时才调）。 */
    private void resumeScan() {
        try {
            // The typeof guard makes this a no-op when the page defines no resume function.
            if (web != null) web.loadUrl("javascript:if(typeof window.resume==='function'){window.resume();}");
        } catch (Exception ignored) {}
    }

    /** 短振一下：扫到码的触觉反馈。失败静默跳过。 */
    private void vibrate() {
        try {
            android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null) return;
            // API 26+ uses VibrationEffect, and older versions use the millisecond overload. Both
            // vibrate for 30 ms.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                v.vibrate(android.os.VibrationEffect.createOneShot(30, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(30);
            }
        } catch (Exception ignored) {}
    }

    /** 识别推广码里的套餐ID：原文、解码一次、解码两次依次尝试，兼容 %3D。 */
    private static String deepLinkPid(String raw) {
        // Example: "p%253D45" decodes once to "p%3D45" and twice to "p=45". Only the third attempt
        // then finds "45".
        String once = urlDecode(raw), twice = urlDecode(once);
        String pid = extractPid(raw);
        if (pid == null) pid = extractPid(once);
        if (pid == null) pid = extractPid(twice);
        return pid;
    }

    private static String urlDecode(String s) {
        if (s == null) return null;
        // Malformed input makes the decoder throw, so the text comes back unchanged and later
        // passes repeat the same string.
        try { return java.net.URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /**
     * 从推广码里取「套餐ID」（纯数字），无则返回 null —— 用于「是否为本站套餐」判定。
     */
    private static String extractPid(String raw) {
        if (raw == null) return null;
        try {
            String s = raw.trim();
            // 1) 自定义 scheme：取第一段数字
            if (s.startsWith("zhishisim://")) {
                for (String p : s.split("[^0-9]+")) if (!p.isEmpty()) return p;
                return null;
            }
            // 2) 查询串里的 ?=数字，或 product / pid / p / goods_id 参数里的数字
            String q = s;
            int qi = s.indexOf('?');
            if (qi >= 0) q = s.substring(qi + 1);
            // Example: "…/product.html?=122" gives q "=122", which yields "122".
            if (q.startsWith("=")) {                                  // 处理 .../product.html?=122
                // The -1 limit keeps empty pieces, so [0] is the digits before the first non-digit
                // and may be empty.
                String d = q.substring(1).split("[^0-9]", -1)[0];
                if (!d.isEmpty()) return d;
            }
            // Keys are tried in this order; the first key followed by at least one digit decides.
            // A key counts only as a whole parameter name, so "sp=" is not "p=".
            String[] keys = {"product=", "pid=", "p=", "goods_id="};
            for (String k : keys) {
                // Prefixing "&" lets a key at the very start of q match. The match index i in
                // "&"+q equals the key's start in q. Example: q "a=1&pid=77x" gives i=4, and
                // substring(8) is "77x", which yields "77".
                int i = ("&" + q).indexOf("&" + k);
                if (i >= 0) {
                    String d = q.substring(i + k.length()).split("[^0-9]", -1)[0];
                    // Empty digits, as in "product=abc", fall through to the next key.
                    if (!d.isEmpty()) return d;
                }
            }
            // 3) 兜底：在整个地址里再找一遍同样的参数
            for (String k : keys) {
                // Catches keys after a second '?'. Example: "…/page?id=1?goods_id=5" fails above
                // because q is "id=1?goods_id=5", but matches here. replace keeps the length, so i
                // indexes s, and the +1 skips the '&'.
                int i = s.replace('?', '&').indexOf("&" + k);
                if (i >= 0) {
                    String d = s.substring(i + 1 + k.length()).split("[^0-9]", -1)[0];
                    if (!d.isEmpty()) return d;
                }
            }
            // Null makes every caller treat the code as not a site plan.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 把「校验 + 回查套餐名」的结果交回扫码页。
     *  - 成功：window.__scanResult({pid, name})
     *  - 失败：window.__scanResult(null)
     */
    private void showScanResult(final String pid, final String name) {
        if (web == null) return;
        final String js;
        if (pid == null) {
            js = "window.__scanResult(null);";
        } else {
            // pid holds only digits, so it is quoted directly. Only the name goes through
            // escapeJs.
            js = "window.__scanResult({pid:'" + pid + "',name:'" + escapeJs(name == null ? "" : name) + "'});";
        }
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Bridge methods run off the UI thread, and the WebView must be touched on the UI
                // thread.
                try { web.loadUrl("javascript:" + js); } catch (Exception ignored) {}
            }
        });
    }

    /** 转义拼进 JS 单引号串的内容，防套餐名里含引号/换行注入页面脚本。 */
    private static String escapeJs(String s) {
        // Backslashes are escaped first so the backslashes added for quotes are not doubled. For
        // example, it's becomes it\'s, and carriage returns are dropped.
        return s.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "");
    }

    /** 从响应里取套餐名，取不到返回 null（由调用方降级显示「本站套餐」）。 */
    private static String parsePlanName(String js) {
        // Searches the "data" field when Net.get returns one, otherwise the whole response. The
        // three candidate keys are passed to Net.pick.
        String d = Net.get(js, "data");
        return Net.pick(d != null ? d : js, "product_name", "goods_name", "name");
    }

    private static String safeSub(String s, int n) {
        // Caps log text at n characters. Null becomes "".
        return s == null ? "" : s.substring(0, Math.min(n, s.length()));
    }

    @Override protected void onDestroy() {
        // Stops and destroys the WebView before the activity is torn down.
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }

    /** JS 桥 —— 供 assets/scan.html 调用。 */
    private class JsBridge {
        @JavascriptInterface
        public void onScan(final String text) {
            // handle touches views and starts activities, so it is posted to the UI thread.
            runOnUiThread(new Runnable() { @Override public void run() { handle(text); } });
        }

        /**
         * 扫到码后「打开前」探查：校验该码是不是本站套餐，并取回套餐名，
         * 结果交给扫码页显示。
         * 拿不到套餐名不算失败，降级显示「本站套餐」。
         */
        @JavascriptInterface
        public void peek(String raw) {
            try {
                final String pid = deepLinkPid(raw);
                if (pid == null) { showScanResult(null, null); return; }   // 非本站
                // For the app's own scheme, no lookup is made, and the generic label is shown.
                if (raw != null && raw.trim().startsWith("zhishisim://")) {
                    // 自家深链：免回查
                    showScanResult(pid, "本站套餐");
                    return;
                }
                // pid is all digits, but more than 19 digits overflows parseLong. The outer catch
                // then reports a null result.
                final long id = Long.parseLong(pid);
                // 原生接口回查套餐详情；接口报错即视为非本站套餐
                new Api(ScanActivity.this).productDetail(id, new Net.Cb() {
                    @Override public void ok(String js) {
                        try {
                            String nm = parsePlanName(js);
                            showScanResult(pid, (nm == null || nm.isEmpty()) ? "本站套餐" : nm);
                        } catch (Exception e) { showScanResult(pid, "本站套餐"); }
                    }
                    @Override public void err(String msg) {
                        AppLog.w("Scan", "套餐校验失败（非本站套餐）: " + msg);
                        // Any API error is reported to the page as "not a site plan".
                        showScanResult(null, null);
                    }
                });
            } catch (Exception e) {
                AppLog.w("Scan", "扫码识别异常（已安全兜底）: " + e.getMessage());
                showScanResult(null, null);
            }
        }

        /** 扫到码时短振一下。 */
        @JavascriptInterface
        public void vibrate() {
            // Qualified because this inner method shares the activity method's name.
            ScanActivity.this.vibrate();
        }

        @JavascriptInterface
        public void onError(String msg) {
            // Only logged; scanning state is unchanged.
            AppLog.w("Scan", "扫码页报错: " + msg);
        }

        /** 扫码结果复制到剪贴板。 */
        @JavascriptInterface
        public void copy(final String text) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("扫码结果", text));
                        Toast.makeText(ScanActivity.this, "已复制，可继续扫码", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(ScanActivity.this, "复制失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @JavascriptInterface
        public void close() {
            // finish is posted to the UI thread because bridge calls arrive on another thread.
            runOnUiThread(new Runnable() { @Override public void run() { finish(); } });
        }
    }
}

/*
 * Opens the URL from the Intent extras "url" and "title" in an in-app WebView with a title bar, a
 * progress bar and a back button. Link clicks are routed three ways: javascript: links are
 * dropped, own-domain and isHaoka hosts load inside the WebView, and any other link goes to the
 * system browser. Requests for file-like paths on own domains can be answered from local files
 * supplied by HotUpdate. After an own-domain page finishes loading, remote theme colours are
 * injected. Back steps through web history first, and pause, resume and destroy are passed on to
 * the WebView.
 */
package com.meltavik.sim;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 内置浏览器：顶部标题栏 + 进度条 + 返回键。
 */
public class WebActivity extends BaseActivity {

    private WebView web;
    private ProgressBar progress;
    private TextView tvTitle;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Net.initSsl(this);
        setContentView(R.layout.activity_web);

        // Kept in a field so the open-in-browser button reuses it; it stays the starting URL, not
        // the page currently shown.
        url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");

        web = findViewById(R.id.web);
        progress = findViewById(R.id.progress);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(title != null ? title : "加载中…");

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        findViewById(R.id.tvOpen).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (url != null) {
                    // Any failure to start the activity, such as no app able to handle the URI,
                    // shows a toast instead of crashing.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception e) { Toast.makeText(WebActivity.this, "无法打开浏览器", Toast.LENGTH_SHORT).show(); }
                }
            }
        });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends the app tag and App.VERSION to the WebView's default user agent, so pages can
        // tell they run inside this app.
        s.setUserAgentString(s.getUserAgentString() + " ZSZSApp/" + App.VERSION);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String loadUrl) {
                // Returning true means the WebView does not load the URL itself, so a null URL is
                // simply ignored.
                if (loadUrl == null) return true;
                // javascript: 伪协议直接吞掉，不交给系统浏览器
                if (loadUrl.toLowerCase().startsWith("javascript:")) return true;
                // 本域功能页 / 海咔域名：在应用内接管加载
                if (isOwnDomain(loadUrl) || isHaoka(loadUrl)) {
                    // The URL is reloaded here with the header map, and returning true stops the
                    // WebView from loading it a second time.
                    view.loadUrl(loadUrl, haokaHeaders(loadUrl));
                    return true;
                }
                // 其它外链交给系统浏览器
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(loadUrl))); } catch (Exception ignored) {}
                return true;
            }

            /** 热更新：本域带扩展名的文件优先用 HotUpdate 提供的本地版本 */
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, String loadUrl) {
                try {
                    // Returning null from this method lets the WebView fetch the resource from the
                    // network as usual.
                    if (!isOwnDomain(loadUrl)) return null; // 其它域名照常走网络
                    String p = Uri.parse(loadUrl).getPath();
                    if (p == null || p.length() <= 1) return null; // 首页走网络
                    // 平台 API（/api/*）和目录路径必须走真实服务端
                    if (p.startsWith("/api/") || p.endsWith("/")) return null;
                    // Only the last path segment is used. For example "/css/main.css" looks up
                    // "main.css", so "/a/main.css" and "/b/main.css" resolve to the same local
                    // file, while "/about" has no dot and goes to the network.
                    String name = p.substring(p.lastIndexOf('/') + 1);
                    if (name.length() == 0 || name.indexOf('.') < 0) return null; // 非文件类路径不拦
                    File f = HotUpdate.asset(WebActivity.this, name);
                    if (f == null) return null;
                    // The WebView reads the file stream itself, and the charset is always reported
                    // as UTF-8.
                    return new WebResourceResponse(HotUpdate.mime(name), "UTF-8", new FileInputStream(f));
                } catch (Exception e) { return null; }
            }
            @Override public void onPageStarted(WebView view, String loadUrl, Bitmap fav) {
                // Falls back to the title extra captured in onCreate, which may itself be null.
                tvTitle.setText(view.getTitle() != null ? view.getTitle() : title);
            }
            @Override public void onPageFinished(WebView view, String loadUrl) {
                progress.setVisibility(View.GONE);
                if (view.getTitle() != null) tvTitle.setText(view.getTitle());
                // 云端换肤：页面加载完成后注入，仅本域页面
                if (RemoteConfig.hasTheme() && isOwnDomain(loadUrl)) injectTheme(view);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p);
                // The bar stays visible until progress reaches 100.
                progress.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }
        });

        // The prefix check accepts both http and https. Any other value, or a missing extra, loads
        // nothing and only shows the invalid-link title.
        if (url != null && url.startsWith("http")) {
            web.loadUrl(url, haokaHeaders(url));
        } else {
            tvTitle.setText("链接无效");
        }
    }

    // 返回键优先网页后退
    @Override public void onBackPressed() {
        // When there is no web history left, the normal back action finishes the activity.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /**
     * Pauses the WebView before the activity pauses and resumes it only after the activity has
     * resumed.
     */
    @Override protected void onPause() { if (web != null) web.onPause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

    /** 是否本域页面 */
    private boolean isOwnDomain(String u) {
        if (u == null) return false;
        try {
            String h = Uri.parse(u).getHost();
            if (h == null) return false;
            h = h.toLowerCase();
            // The four listed hosts match themselves and any subdomain. The two suffix checks
            // match subdomains only, so the bare parent domain is rejected.
            return ownExact(h, "site-a.example")
                    || ownExact(h, "site-b.example")
                    || ownExact(h, "site-c.example")
                    || ownExact(h, "site-d.example")
                    || h.endsWith(".dpdns.org")
                    || h.endsWith(".pages.dev");
        } catch (Exception e) { return false; }
    }

    private static boolean ownExact(String host, String domain) {
        // The dot prefix means "m.site-a.example" matches but "xsite-a.example" does not.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /** 云端换肤：把远程主色注入页面 CSS 变量 --primary / --primary-2。 */
    private void injectTheme(WebView view) {
        String c1 = safeColor(RemoteConfig.primary());
        String c2 = safeColor(RemoteConfig.primary2());
        // If neither remote colour passes safeColor, nothing is injected.
        if (c1 == null && c2 == null) return;
        // The script runs as a javascript: URL in the current page, and the try/catch keeps page
        // errors from surfacing.
        StringBuilder js = new StringBuilder("javascript:(function(){try{");
        if (c1 != null) js.append("document.documentElement.style.setProperty('--primary','").append(c1).append("');");
        if (c2 != null) js.append("document.documentElement.style.setProperty('--primary-2','").append(c2).append("');");
        js.append("}catch(e){}})();");
        view.loadUrl(js.toString());
    }

    /** 只放行安全的十六进制颜色，防注入 */
    private static String safeColor(String c) {
        if (c == null) return null;
        c = c.trim().toLowerCase();
        // Accepts only 3, 6 or 8 hex digits after a '#', checked after trimming and lowercasing;
        // for example " #FFAA00 " becomes "#ffaa00", while "red" returns null.
        return c.matches("^#([0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})$") ? c : null;
    }

    /** 加载时附带的请求头：目前不附加任何头 */
    private Map<String, String> haokaHeaders(String toUrl) {
        return new HashMap<>();
    }

    /** 是否海咔域名（haokaxinyao / haokavip），需应用内加载 */
    private boolean isHaoka(String u) {
        if (u == null) return false;
        try {
            String h = Uri.parse(u).getHost();
            if (h == null) return false;
            h = h.toLowerCase();
            // Matches the two listed hosts exactly or any of their subdomains.
            return h.equals("haokaxinyao.com") || h.endsWith(".haokaxinyao.com")
                    || h.equals("haokavip.com") || h.endsWith(".haokavip.com");
        } catch (Exception e) { return false; }
    }

    @Override protected void onDestroy() {
        // Loading is stopped before destroy so no callbacks reach this activity after teardown.
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }
}

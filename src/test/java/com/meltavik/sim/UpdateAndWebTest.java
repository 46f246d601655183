/*
 * Tests the hot update, the web page's use of hot-updated files, and the changelog page.
 * applyHotUpdate points the override at an address expected to be closed and records the shared
 * server as the last good address, so HotUpdate.check has to use that fallback. A reload hook
 * counts how often an update is applied. The web test calls the WebView client's interception
 * directly, and the changelog test waits for the server's log and checks how lines are split.
 */
package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndWebTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /** Applies the stand-in's hot update, reached as the last good address behind a dead override;
     *  the count says how often the reload hook ran. */
    private AtomicInteger applyHotUpdate() throws Exception {
        // Port 9 on localhost is expected to refuse connections, so requests to the override fail
        // and the saved api_last_good address is tried.
        StubServer.pointAppAt(c, "http://127.0.0.1:9", "13800138000");
        c.getSharedPreferences("sim_pref", 0).edit().putString("api_last_good", StubServer.base()).commit();
        final AtomicInteger reloads = new AtomicInteger();
        // The hook is static on UpdateHelper, so each test sets it back to null to keep later
        // tests from counting into this counter.
        UpdateHelper.setReloadHook(new Runnable() { public void run() { reloads.incrementAndGet(); } });
        HotUpdate.check(c);
        // Waits for exactly one reload; the returned counter lets the caller show that later
        // checks add none.
        StubServer.idleUntil(new Callable<Boolean>() { public Boolean call() { return reloads.get() == 1; } });
        return reloads;
    }

    @Test public void hotUpdateDownloadsOnceAndReloads() throws Exception {
        AtomicInteger reloads = applyHotUpdate();
        assertNotNull(HotUpdate.asset(c, "app.js"));
        assertNotNull(HotUpdate.asset(c, "style.css"));
        // A second check at the same version must neither download nor reload; the real-time pause
        // gives it time to finish before the count is read.
        HotUpdate.check(c);
        StubServer.pause(600);
        assertEquals(1, reloads.get());
        // a newer hot code whose file list cannot be fetched changes nothing already applied
        StubServer.pointAppAt(c, StubServer.startWith("version.json",
                "{\"version\":\"1.999d\",\"code\":50,\"hot\":true,\"files\":[\"app.js\",\"gone.js\"]}"), null);
        HotUpdate.check(c);
        StubServer.pause(500);
        // The count stays 1 and style.css from the earlier update is still served, so the failed
        // newer download left the applied files in place.
        assertEquals(1, reloads.get());
        assertNotNull(HotUpdate.asset(c, "style.css"));
        UpdateHelper.setReloadHook(null);
    }

    @Test public void webPageGetsHotUpdatedFilesOfOwnDomainsOnly() throws Exception {
        applyHotUpdate();
        UpdateHelper.setReloadHook(null);
        Intent it = new Intent(c, WebActivity.class).putExtra("url", "https://site-a.example/").putExtra("title", "页");
        WebActivity a = Robolectric.buildActivity(WebActivity.class, it).setup().get();
        WebView web = a.findViewById(R.id.web);
        // m.site-a.example counts as the page's own domain, so js/app.js there is answered from
        // the update with a JavaScript type. The same name under /api/, or on another host,
        // returns null and is loaded from the network.
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://m.site-a.example/js/app.js");
        assertEquals("application/javascript", r.getMimeType());
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://site-a.example/api/app.js"));
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://other.example/app.js"));
        // mime ignores the extension's case, and an unknown extension falls back to
        // application/octet-stream.
        assertEquals("image/svg+xml", HotUpdate.mime("a.SVG"));
        assertEquals("application/octet-stream", HotUpdate.mime("a.bin"));
    }

    @Test public void changelogRendersTheServersLogLineByLine() throws Exception {
        StubServer.pointAppAt(c, StubServer.base(), "13800138000");
        ChangelogActivity a = Robolectric.buildActivity(ChangelogActivity.class).setup().get();
        final TextView tv = a.findViewById(R.id.tvLog);
        // The text is filled once the request returns, and it starts with the server's newest
        // version name.
        StubServer.idleUntil(new Callable<Boolean>() { public Boolean call() { return tv.getText().toString().startsWith("1.999d"); } });
        assertTrue(tv.getText().toString().contains("• 首页新增筛选与对比\n• 订单进度自动提醒"));
        // parseLogLinesFull splits on real newlines and on the two characters backslash-n, keeping
        // empty lines: "v2\n\n· a\\n· b" gives v2, an empty line, · a and · b.
        assertEquals(Arrays.asList("v2", "", "· a", "· b"), UpdateHelper.parseLogLinesFull("v2\n\n· a\\n· b"));
    }
}

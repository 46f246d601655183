/*
 * Tests ScanActivity, which loads scan.html into a WebView and exposes a Java object to it as
 * "JsBridge". The tests call the bridge's one-String methods by reflection, the way the page
 * would. They read the results from the javascript: URL the activity loads back, or from the toast
 * and the started intent.
 */
package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private ScanActivity a;
    private WebView web;
    private Object bridge;

    @Before public void setUp() throws Exception {
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), StubServer.base(), "13800138000");
        // The camera permission is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        web = a.findViewById(R.id.web);
        assertEquals("file:///android_asset/scan.html", shadowOf(web).getLastLoadedUrl());
        bridge = shadowOf(web).getJavascriptInterface("JsBridge");
    }

    /**
     * Calls a public method of the bridge that takes one String; setAccessible skips the access
     * check on the bridge's class.
     */
    private void call(String method, String arg) throws Exception {
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    /**
     * Waits until the last loaded URL starts with "javascript:" followed by js, which is how the
     * bridge hands its answer back to the page.
     */
    private void awaitResult(final String js) throws Exception {
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(web).getLastLoadedUrl().startsWith("javascript:" + js); }
        });
    }

    @Test public void peekNamesOurPlansAndRefusesOthers() throws Exception {
        call("peek", "https://shop.example/product.html?=3");
        awaitResult("window.__scanResult({pid:'3',name:'联通大王卡");
        call("peek", "https://shop.example/x?pid%253D5");
        awaitResult("window.__scanResult({pid:'5',name:'电信星卡");
        call("peek", "hello");
        awaitResult("window.__scanResult(null)");
        call("peek", "zhishisim://p/7");
        awaitResult("window.__scanResult({pid:'7',name:'本站套餐'})");
        // with no server answering the code cannot be checked, so it is refused
        RuntimeEnvironment.getApplication().getSharedPreferences("sim_pref", 0).edit()
                .putString("api_base_override", "http://127.0.0.1:9").remove("api_last_good").commit();
        call("peek", "https://shop.example/product.html?=3");
        awaitResult("window.__scanResult(null)");
    }

    @Test public void openingAPlanCodeGoesToItsDetail() throws Exception {
        // Text that is not a plan code shows a toast and calls window.resume() so scanning
        // continues.
        call("onScan", "just text");
        ShadowLooper.idleMainLooper();
        assertEquals("仅支持扫描本站套餐二维码", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("window.resume()"));
        // A goods_id parameter is enough to open ProductActivity with that id, and the scan page
        // then finishes.
        call("onScan", "https://shop.example/a?goods_id=5");
        ShadowLooper.idleMainLooper();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("5", it.getStringExtra("product_id"));
        assertTrue(a.isFinishing());
    }
}

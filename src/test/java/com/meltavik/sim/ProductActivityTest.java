/*
 * Tests ProductActivity against StubServer. The page loads a plan by product_id, shows its price
 * and details, and passes the plan on through apply, cart and share. When the plan is unknown or
 * the load fails, it falls back to the name given in the intent. A last test serves a detail
 * wrapped in a list from a one-off HttpServer.
 */
package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
    private String base;

    /**
     * Before each test the app is pointed at the stub with a default phone.
     */
    @Before public void setUp() throws Exception {
        base = StubServer.base();
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), base, "13800138000");
    }

    /**
     * Opens the page for id and returns once tvName contains waitFor, because the detail arrives
     * asynchronously.
     */
    private ProductActivity open(String id, final String waitFor) throws Exception {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("product_id", id);
        final ProductActivity a = Robolectric.buildActivity(ProductActivity.class, it).setup().get();
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return ((TextView) a.findViewById(R.id.tvName)).getText().toString().contains(waitFor); }
        });
        return a;
    }

    @Test public void detailShowsThePlanAndApplyCarriesItOn() throws Exception {
        ProductActivity a = open("2", "移动星卡");
        assertEquals("¥19", ((TextView) a.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.threeSection).getVisibility());
        assertTrue(Ui.find(a.findViewById(R.id.detailBox), "需要上传") != null);
        a.findViewById(R.id.btnApply).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(SubmitActivity.class.getName(), it.getComponent().getClassName());
        // Apply hands SubmitActivity the photo requirement as an int, 3 for plan 2, and the price
        // as "19" without the ¥ shown on the page.
        assertEquals(3, it.getIntExtra("idcard_photo", 0));
        assertEquals("19", it.getStringExtra("price"));
    }

    @Test public void addToCartAndCopyTheShareLink() throws Exception {
        ProductActivity a = open("1", "移动花卡");
        a.findViewById(R.id.btnAddCart).performClick();
        assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
        // A second add does not add a row: the toast changes and the existing row's qty becomes
        // "2".
        a.findViewById(R.id.btnAddCart).performClick();
        assertEquals("已在购物车中", ShadowToast.getTextOfLatestToast());
        assertEquals("2", Cart.getAll(a).get(0).get("qty"));
        a.findViewById(R.id.btnShare).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The share link is the base, then "/pkg.html?p=" with the product id, then further
        // parameters after the "&".
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith(base + "/pkg.html?p=1&"));
    }

    @Test public void removedPlanFallsBackToTheCardsData() throws Exception {
        // The stub knows no plan 999, so the page shows the name from the intent and 价格详询 as the
        // price.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("product_id", "999").putExtra("product_name", "已下架的卡");
        final ProductActivity a = Robolectric.buildActivity(ProductActivity.class, it).setup().get();
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return ((TextView) a.findViewById(R.id.tvPrice)).getText().toString().equals("价格详询"); }
        });
        assertEquals("已下架的卡", ((TextView) a.findViewById(R.id.tvName)).getText().toString());
        a.findViewById(R.id.btnApply).performClick();
        assertEquals("已下架的卡", shadowOf(a).getNextStartedActivity().getStringExtra("product_name"));
    }

    @Test public void failedDetailKeepsTheCardsNameForApplyAndShare() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("sim_pref", 0).edit()
                .putString("api_base_override", "http://127.0.0.1:9").remove("api_last_good").commit();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("product_id", "1").putExtra("product_name", "移动花卡");
        final ProductActivity a = Robolectric.buildActivity(ProductActivity.class, it).setup().get();
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return ((TextView) a.findViewById(R.id.tvName)).getText().toString().startsWith("加载失败"); }
        });
        a.findViewById(R.id.btnApply).performClick();
        // After the failure both apply and the package share still carry the name from the intent.
        assertEquals("移动花卡", shadowOf(a).getNextStartedActivity().getStringExtra("product_name"));
        a.findViewById(R.id.btnSharePkg).performClick();
        assertEquals("移动花卡", shadowOf(a).getNextStartedActivity().getStringExtra("product_name"));
    }

    @Test public void detailWrappedInAListIsReadWhole() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                // The body holds both current_monthly 39 and current 50; the page shows ¥39, so
                // current_monthly is the price read from the first list element.
                byte[] b = "{\"success\":true,\"data\":{\"list\":[{\"name\":\"列表卡\",\"current_monthly\":\"39\",\"current\":\"50\"}]}}".getBytes("UTF-8");
                // The length is the byte count of the UTF-8 body, which differs from the character
                // count because the name is Chinese.
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            }
        });
        s.start();
        try {
            // A null phone is passed, so this test sets no default phone.
            StubServer.pointAppAt(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + s.getAddress().getPort(), null);
            ProductActivity a = open("1", "列表卡");
            assertEquals("¥39", ((TextView) a.findViewById(R.id.tvPrice)).getText().toString());
        } finally {
            // Stopping in finally frees the server even when the assertions fail.
            s.stop(0);
        }
    }
}

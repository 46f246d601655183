/*
 * Drives the plan share page against the stub server. Each test first opens plan 1's detail page
 * and waits for its progress view to disappear. It then clicks the share-package button and builds
 * SharePackageActivity from the intent that click started. The tests read the page's views, copy
 * links to the clipboard through clip, pull query values out of those links with param, and check
 * the share chooser. setUp points the app at the shared server with a default phone before each
 * test, so the detail page loads from that server's data.
 */
package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SharePackageActivityTest {
    /**
     * Kept in a field so a test can also click buttons on the detail page that opened the share
     * page, and compare what the two pages copy.
     */
    private ProductActivity product;

    @Before public void setUp() throws Exception {
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), StubServer.base(), "13800138000");
    }

    /** Opens plan 1's detail, waits for it, and follows its 分享套餐 button. */
    private SharePackageActivity openShare() throws Exception {
        // setup() runs the activity through create, start and resume, so its load request is
        // already under way when idleUntil starts pumping the main looper.
        product = Robolectric.buildActivity(ProductActivity.class,
                new Intent().putExtra("product_id", "1")).setup().get();
        // The progress view turning GONE is taken as the sign that the plan's data arrived;
        // idleUntil throws an AssertionError after about 10 s of real time if it never does.
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return product.findViewById(R.id.progress).getVisibility() == View.GONE; }
        });
        product.findViewById(R.id.btnSharePkg).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so it is read once
        // here and passed on to build the share page with the same extras.
        Intent next = shadowOf(product).getNextStartedActivity();
        assertEquals(SharePackageActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SharePackageActivity.class, next).setup().get();
    }

    /**
     * Clicks a copy button and reads back the first clipboard item; each copy replaces the clip,
     * so a call sees only its own button's text.
     */
    private String clip(View button) {
        button.performClick();
        ClipboardManager cb = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cb.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Returns the URL-decoded value of key from the query after the first '?', or null if the key
     * is absent. Splitting on '&' happens before decoding, so an encoded '&' inside a value
     * survives: for "x?p=1&dl=a%26b", the parts are "p=1" and "dl=a%26b", and param(link, "dl")
     * yields "a&b".
     */
    private static String param(String link, String key) throws Exception {
        for (String kv : link.substring(link.indexOf('?') + 1).split("&"))
            if (kv.startsWith(key + "=")) return URLDecoder.decode(kv.substring(key.length() + 1), "UTF-8");
        return null;
    }

    /**
     * The cast to BitmapDrawable throws ClassCastException if a QR image view holds some other
     * kind of drawable, so this also checks how the codes are set.
     */
    @Test public void showsThePlanAndBothQrCodes() throws Exception {
        SharePackageActivity a = openShare();
        assertEquals("移动花卡 29元 100G 300分钟", ((TextView) a.findViewById(R.id.tvName)).getText().toString());
        assertEquals("¥29/月", ((TextView) a.findViewById(R.id.tvPrice)).getText().toString());
        LinearLayout tags = a.findViewById(R.id.tagRow);
        assertEquals("100G 通用流量", ((TextView) tags.getChildAt(0)).getText().toString());
        for (int id : new int[] {R.id.imgQrPkg, R.id.imgQrApp})
            assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap());
        a.findViewById(R.id.btnBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test public void copyButtonsCopyTheLinksProductShareCopies() throws Exception {
        SharePackageActivity a = openShare();
        // The detail page's own share button copies first, giving a reference link that starts
        // with the server base and the plan id as the first query value.
        String planLink = clip(product.findViewById(R.id.btnShare));
        assertTrue(planLink.startsWith(StubServer.base() + "/pkg.html?p=1&"));
        assertEquals(planLink, clip(a.findViewById(R.id.btnCopyPkg)));
        // The app link must equal the dl value embedded in the plan link. It must carry the plan
        // id as p, and an m value whose first '|'-separated part is the first tag text.
        String dl = clip(a.findViewById(R.id.btnCopyApp));
        assertEquals(param(planLink, "dl"), dl);
        assertEquals("1", param(dl, "p"));
        assertTrue(param(dl, "m").startsWith("100G 通用流量|"));
    }

    @Test public void shareDomainIsTheLinksBase() throws Exception {
        // The saved domain replaces the server base in both links, and its trailing slash must not
        // be doubled before the page name.
        UserPrefs.setShareDomain(RuntimeEnvironment.getApplication(), "https://s.example/");
        SharePackageActivity a = openShare();
        assertTrue(clip(a.findViewById(R.id.btnCopyPkg)).startsWith("https://s.example/pkg.html?"));
        assertTrue(clip(a.findViewById(R.id.btnCopyApp)).startsWith("https://s.example/download.html?"));
    }

    @Test public void shareSendsTheLinkThroughAChooser() throws Exception {
        SharePackageActivity a = openShare();
        // Copying first gives the exact plan link; the shared text only has to end with it, so
        // lead-in text before the link is allowed.
        String planLink = clip(a.findViewById(R.id.btnCopyPkg));
        a.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(planLink));
    }
}

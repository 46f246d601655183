/*
 * Robolectric tests for the JSON text helpers in Net, for Api's choice of base address, and for
 * the save and test buttons of ApiConfigActivity. The base-address tests write an unreachable
 * override and a StubServer address into the "sim_pref" preferences. They then check which base
 * answered and which base is remembered, and what the caller hears when every base gives an error
 * status.
 */
package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NetAndApiTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test public void jsonTextIsReadAsTheCallersExpect() {
        String o = "{\"a\":\"x\\\"y\\u4e2d\",\"n\":29.90,\"b\":false,\"z\":null,\"e\":\"\",\"o\":{\"k\":[1,\"}\"]},\"l\":[\"440000\",110000]}";
        assertEquals("x\"y中", Net.get(o, "a"));
        // Numbers come back as their source text, so the trailing zero of 29.90 survives.
        assertEquals("29.90", Net.get(o, "n"));
        assertEquals("false", Net.get(o, "b"));
        // A nested object is returned as raw text, and the "}" inside its string does not end it
        // early.
        assertEquals("{\"k\":[1,\"}\"]}", Net.get(o, "o"));
        // A JSON null reads as Java null, the same as an absent key or a body that is not JSON at
        // all.
        assertNull(Net.get(o, "z"));
        assertNull(Net.get(o, "missing"));
        assertNull(Net.get("<html>404 Not Found</html>", "a"));
        // pick takes the first key with a non-empty value: "e" is empty and "missing" is absent,
        // so the value of "a" is returned.
        assertEquals("x\"y中", Net.pick(o, "e", "missing", "a"));
        assertNull(Net.pick(o, "e", "z"));
        // Each element comes back as raw text without the surrounding spaces, and a string keeps
        // its quotes.
        assertEquals(Arrays.asList("{\"k\":1}", "[2]", "\"s\""), Net.splitArray("[{\"k\":1}, [2] ,\"s\"]"));
        // splitStrings unquotes strings and turns numbers into text, so "440000" and 110000 both
        // come back as plain strings.
        assertEquals(Arrays.asList("440000", "110000"), Net.splitStrings(Net.get(o, "l")));
        assertEquals(Collections.emptyList(), Net.splitStrings(null));
        // The object is found inside a JSONP wrapper even though its string holds a "{"; an object
        // that is never closed gives null.
        assertEquals("{\"name\":\"a{b\"}", Net.extractObject("jsonp({\"name\":\"a{b\"});"));
        assertNull(Net.extractObject("{\"broken\":"));
    }

    @Test public void requestsFailOverToTheNextBaseAndRememberIt() throws Exception {
        final String[] got = new String[2];
        // The override is a local port the test expects to fail, so the request has to move on to
        // the StubServer base listed in api_domains.
        c.getSharedPreferences("sim_pref", 0).edit().putString("api_base_override", "http://127.0.0.1:9")
                .putString("api_domains", StubServer.base() + ",").commit();
        new Api(c).productDetail(1, new Net.Cb() {
            public void ok(String body) { got[0] = body; }
            public void err(String msg) { got[1] = msg; }
        });
        StubServer.idleUntil(new Callable<Boolean>() { public Boolean call() { return got[0] != null || got[1] != null; } });
        assertTrue(Net.get(Net.get(got[0], "data"), "name").contains("移动花卡"));
        // The base that answered is remembered and becomes the effective base.
        assertEquals(StubServer.base(), Api.effectiveBase(c));
        // Candidates are ordered with the override first and the api_domains entry second.
        assertEquals(StubServer.base(), Api.candidateBases(c)[1]);
        // an error status is no answer: every base is tried, then the caller hears why
        c.getSharedPreferences("sim_pref", 0).edit().remove("api_last_good").putString("api_domains", StubServer.base() + "/nope,").commit();
        new Api(c).productDetail(1, new Net.Cb() {
            public void ok(String body) { got[0] = "ok"; }
            public void err(String msg) { got[1] = msg; }
        });
        got[0] = got[1] = null;
        StubServer.idleUntil(new Callable<Boolean>() { public Boolean call() { return got[0] != null || got[1] != null; } });
        assertTrue(got[1].startsWith("网络服务暂时连不上"));
    }

    @Test public void apiConfigSavesTheOverrideAndTestsIt() throws Exception {
        final ApiConfigActivity a = Robolectric.buildActivity(ApiConfigActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etCustom)).setText(StubServer.base() + "/");
        a.findViewById(R.id.btnSave).performClick();
        assertEquals(StubServer.base(), Api.currentBase(a));
        a.findViewById(R.id.btnTest).performClick();
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != null && d.isShowing(); }
        });
        assertEquals("连接正常", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) a.findViewById(R.id.etCustom)).setText("http://127.0.0.1:9");
        a.findViewById(R.id.btnTest).performClick();
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return "暂时连不上".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()); }
        });
        // leaving while a test runs: its answer shows no dialog on the closed page
        ((EditText) a.findViewById(R.id.etCustom)).setText(StubServer.base());
        a.findViewById(R.id.btnTest).performClick();
        a.findViewById(R.id.btnBack).performClick();
        // btnTest being enabled again marks the end of the probe, so the dialog check below runs
        // after its answer.
        StubServer.idleUntil(new Callable<Boolean>() { public Boolean call() { return a.findViewById(R.id.btnTest).isEnabled(); } });
        assertEquals("暂时连不上", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}

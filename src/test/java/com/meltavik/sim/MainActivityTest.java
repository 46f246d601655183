package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private String base;

    @Before public void setUp() throws Exception {
        base = StubServer.base();
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), base, "13800138000");
    }

    private MainActivity open(Intent it) throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        final GridView gv = a.findViewById(R.id.gvProducts);
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return gv.getAdapter().getCount() == 8 && Ui.find(a.getWindow().getDecorView(), "可寄往地区") != null; }
        });
        return a;
    }

    private String cardName(MainActivity a, int pos) {
        GridView gv = a.findViewById(R.id.gvProducts);
        return ((TextView) gv.getAdapter().getView(pos, null, gv).findViewById(R.id.name)).getText().toString();
    }

    private void pickInSheet(View chip, String option) {
        chip.performClick();
        Ui.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option);
    }

    @Test public void homeListsTheServersPlans() throws Exception {
        MainActivity a = open(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gvProducts).getVisibility());
        assertTrue(cardName(a, 0).contains("移动花卡"));
    }

    @Test public void firstStartOverTwoPagesListsEachPlanOnce() throws Exception {
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(),
                StubServer.startWith("products.json", StubServer.plans(23).toString()), null);
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.tvState).performClick();           // 重试 while page 1 is on its way
        // the hot update (code 48 is new to this phone) reloads the list once more
        final GridView gv = a.findViewById(R.id.gvProducts);
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return HotUpdate.asset(a, "app.js") != null && gv.getAdapter().getCount() == 23; }
        });
        String log = AppLog.dump();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("套餐全部拉取完成: (\\d+) 个")
                .matcher(log.substring(log.lastIndexOf("应用启动")));
        int shown = 0;
        for (; m.find(); shown++) assertEquals("23", m.group(1));
        assertTrue(shown > 0);
        String snap = new String(java.nio.file.Files.readAllBytes(new java.io.File(a.getCacheDir(), "products.json").toPath()), "UTF-8");
        assertEquals(23, new org.json.JSONObject(snap).getJSONObject("data").getJSONArray("items").length());
    }

    @Test public void filtersAndSortUseTheAggregatedData() throws Exception {
        MainActivity a = open(null);
        GridView gv = a.findViewById(R.id.gvProducts);
        // 联通大王卡's name says 235G, its aggregated general flow is 100G: the sort must use the latter
        pickInSheet(a.findViewById(R.id.tvSort), "流量从高到低");
        assertTrue(cardName(a, 0).contains("电信流量王"));
        pickInSheet(a.findViewById(R.id.tvSort), "通话从多到少");
        assertTrue(cardName(a, 0).contains("电信流量王"));
        pickInSheet(a.findViewById(R.id.fbBenefit), "长期");
        assertEquals(3, gv.getAdapter().getCount());
        pickInSheet(a.findViewById(R.id.fbShip), "浙江");
        assertEquals(2, gv.getAdapter().getCount());
        pickInSheet(a.findViewById(R.id.fbBenefit), "不限");
        assertEquals(3, gv.getAdapter().getCount());
        a.findViewById(R.id.fbReset).performClick();
        assertEquals(8, gv.getAdapter().getCount());
        pickInSheet(a.findViewById(R.id.fbLocation), "北京");
        assertEquals(1, gv.getAdapter().getCount());
        // a reload (as after a hot update) shows the snapshot first; the filter still applies to it
        UpdateHelper.sReloadHook.run();
        assertEquals(1, gv.getAdapter().getCount());
    }

    @Test public void compareTakesAtMostFourAndClears() throws Exception {
        MainActivity a = open(null);
        GridView gv = a.findViewById(R.id.gvProducts);
        for (int i = 0; i < 5; i++) gv.getAdapter().getView(i, null, gv).findViewById(R.id.btnCmp).performClick();
        assertEquals("最多同时对比 4 个套餐", ShadowToast.getTextOfLatestToast());
        TextView cmp = a.findViewById(R.id.tvCmp);
        assertEquals("对比 4", cmp.getText().toString());
        cmp.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("套餐对比", shadowOf(d).getTitle().toString());
        assertNotNull(Ui.find(d.getWindow().getDecorView(), "移动花卡"));
        // 优惠期 2年, 长期, 12个月, 6个月: 长期 is marked best
        assertEquals(0xFF4B3FD1, Ui.find(d.getWindow().getDecorView(), "长期").getCurrentTextColor());
        assertEquals(0xFF1C1D29, Ui.find(d.getWindow().getDecorView(), "12个月").getCurrentTextColor());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("对比 0", cmp.getText().toString());
        gv.getAdapter().getView(0, null, gv).findViewById(R.id.btnAdd).performClick();
        assertEquals("1", ((TextView) a.findViewById(R.id.cartBadge)).getText().toString());
    }

    @Test public void tilesZonesAndDeepLinksOpenTheirScreens() throws Exception {
        MainActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("zhishisim://p/3")));
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("3", it.getStringExtra("product_id"));
        int[] ids = {R.id.gankQual, R.id.gankOrder, R.id.gankCart, R.id.zoneGd, R.id.btnScan, R.id.tabSettings};
        Class<?>[] want = {QualificationActivity.class, OrderQueryActivity.class, CartActivity.class,
                OperatorZoneActivity.class, ScanActivity.class, SettingsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            it = shadowOf(a).getNextStartedActivity();
            assertEquals(want[i].getName(), it.getComponent().getClassName());
        }
        a.findViewById(R.id.zoneGd).performClick();
        assertEquals("广电", shadowOf(a).getNextStartedActivity().getStringExtra("op"));
    }

    @Test public void firstRunAsksForThePhoneBehindTheAgreement() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("sim_user_pref", 0).edit().clear().commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(d).isCancelable());
        View root = d.getWindow().getDecorView();
        Button save = d.getButton(AlertDialog.BUTTON_POSITIVE);
        ((EditText) findEdit(root)).setText("13912345678");
        assertFalse(save.isEnabled());
        ((CheckBox) Ui.find(root, "我已阅读")).setChecked(true);
        assertTrue(save.isEnabled());
        save.performClick();
        assertEquals("13912345678", UserPrefs.getDefaultPhone(RuntimeEnvironment.getApplication()));
    }

    private static View findEdit(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { View e = findEdit(g.getChildAt(i)); if (e != null) return e; }
        }
        return null;
    }

    /** Starts the home screen on a server announcing that build; the update dialog it shows, or null. */
    private AlertDialog updateDialogFrom(final String version, int code, boolean expected) throws Exception {
        Field checked = MainActivity.class.getDeclaredField("sUpdateChecked");
        checked.setAccessible(true);
        checked.set(null, false);
        String ver = "{\"version\":\"" + version + "\",\"code\":" + code + ",\"apk\":\"http://127.0.0.1/app.apk\","
                + "\"note\":\"新版\",\"log\":\"v" + version + "（构建 " + code + "）\\n· 更快\",\"hot\":false}";
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), StubServer.startWith("version.json", ver), null);
        ShadowAlertDialog.reset();
        open(null);
        Callable<Boolean> shown = new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && shadowOf(d).getTitle().toString().equals("发现新版本 " + version);
            }
        };
        if (expected) StubServer.idleUntil(shown);
        else StubServer.pause(1000);
        return shown.call() ? ShadowAlertDialog.getLatestAlertDialog() : null;
    }

    @Test public void newerBuildShowsTheUpdateDialogUntilDismissed() throws Exception {
        AlertDialog d = updateDialogFrom("2.0.0dh", 49, true);
        assertTrue(shadowOf(d).getMessage().toString().contains("· 更快"));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(UpdateHelper.isDismissed(RuntimeEnvironment.getApplication(), 49));
        assertNull(updateDialogFrom("2.0.0dh", 49, false));
        // a build more than two ahead needs the full update: no 以后再说, not cancelable
        d = updateDialogFrom("2.0.1dh", 51, true);
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(d).isCancelable());
    }
}

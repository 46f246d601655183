/*
 * Tests OperatorZoneActivity opened with op "电信". It loads plans from StubServer, shows the zone
 * title and a plan count, and re-orders its grid through a six-entry sort spinner. The grid is
 * read back by building each adapter row and taking its name text.
 */
package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OperatorZoneActivityTest {
    /**
     * The default stub data holds two 电信 plans. Sort entry 1 brings a "19元" plan to the top and
     * entry 4 brings a "500分钟" plan to the top.
     */
    @Test public void zoneListsOneOperatorAndSorts() throws Exception {
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), StubServer.base(), "13800138000");
        Intent it = new Intent(RuntimeEnvironment.getApplication(), OperatorZoneActivity.class).putExtra("op", "电信");
        final OperatorZoneActivity a = Robolectric.buildActivity(OperatorZoneActivity.class, it).setup().get();
        final TextView count = a.findViewById(R.id.tvCount);
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return "2 个套餐".equals(count.getText().toString()); }
        });
        assertEquals("电信专区", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        Spinner sp = a.findViewById(R.id.spSort);
        assertEquals(6, sp.getAdapter().getCount());
        GridView gv = a.findViewById(R.id.gvZone);
        sp.setSelection(1);
        // Changing the selection is handled on the main looper, so it is idled before the grid is
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(name(gv, 0).contains("19元"));
        sp.setSelection(4);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(name(gv, 0).contains("500分钟"));
    }

    @Test public void benefitSortCoversBothPagesAndDefaultRestoresTheServersOrder() throws Exception {
        // Of the 23 generated plans, 17 belong to 电信, which is the count waited for below.
        org.json.JSONArray plans = StubServer.plans(23);
        java.util.Map<String, Integer> months = new java.util.HashMap<String, Integer>();
        // months maps each plan name to its ltime. Duplicate names would collapse into one key, so
        // the check relies on the generated names being distinct.
        for (int i = 0; i < plans.length(); i++) months.put(plans.getJSONObject(i).getString("name"), plans.getJSONObject(i).getInt("ltime"));
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), StubServer.startWith("products.json", plans.toString()), "13800138000");
        Intent it = new Intent(RuntimeEnvironment.getApplication(), OperatorZoneActivity.class).putExtra("op", "电信");
        final OperatorZoneActivity a = Robolectric.buildActivity(OperatorZoneActivity.class, it).setup().get();
        final TextView count = a.findViewById(R.id.tvCount);
        StubServer.idleUntil(new Callable<Boolean>() { public Boolean call() { return "17 个套餐".equals(count.getText().toString()); } });
        // The pause lets any work still running after the count appears settle before the server's
        // order is recorded.
        StubServer.pause(300);
        GridView gv = a.findViewById(R.id.gvZone);
        Spinner sp = a.findViewById(R.id.spSort);
        java.util.List<String> serverOrder = names(gv);
        sp.setSelection(5);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        java.util.List<String> sorted = names(gv);
        // Sort entry 5 must give a non-increasing ltime down the whole grid; the message prints
        // the order that broke it.
        for (int i = 1; i < sorted.size(); i++)
            assertTrue(sorted.toString(), months.get(sorted.get(i - 1)) >= months.get(sorted.get(i)));
        sp.setSelection(0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Going back to entry 0 must reproduce exactly the order in which the server sent the
        // plans.
        assertEquals(serverOrder, names(gv));
    }

    private static java.util.List<String> names(GridView gv) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (int i = 0; i < gv.getAdapter().getCount(); i++) out.add(name(gv, i));
        return out;
    }

    private static String name(GridView gv, int i) {
        // Each row is built fresh, with a null convertView, and the text of its R.id.name view is
        // read.
        return ((TextView) gv.getAdapter().getView(i, null, gv).findViewById(R.id.name)).getText().toString();
    }
}

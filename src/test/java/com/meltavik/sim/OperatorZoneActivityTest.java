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
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(name(gv, 0).contains("19元"));
        sp.setSelection(4);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(name(gv, 0).contains("500分钟"));
    }

    private static String name(GridView gv, int i) {
        return ((TextView) gv.getAdapter().getView(i, null, gv).findViewById(R.id.name)).getText().toString();
    }
}

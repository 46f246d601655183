package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void setUp() throws Exception {
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), StubServer.base(), "13800138000");
    }

    @Test public void homeListsTheServersPlans() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView gv = a.findViewById(R.id.gvProducts);
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return gv.getAdapter().getCount() == 8; }
        });
        assertEquals(View.VISIBLE, gv.getVisibility());
        View card = gv.getAdapter().getView(0, null, gv);
        assertTrue(((TextView) card.findViewById(R.id.name)).getText().toString().contains("元"));
    }
}

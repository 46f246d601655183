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

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
    private String base;

    @Before public void setUp() throws Exception {
        base = StubServer.base();
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), base, "13800138000");
    }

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
        assertEquals(3, it.getIntExtra("idcard_photo", 0));
        assertEquals("19", it.getStringExtra("price"));
    }

    @Test public void addToCartAndCopyTheShareLink() throws Exception {
        ProductActivity a = open("1", "移动花卡");
        a.findViewById(R.id.btnAddCart).performClick();
        assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnAddCart).performClick();
        assertEquals("已在购物车中", ShadowToast.getTextOfLatestToast());
        assertEquals("2", Cart.getAll(a).get(0).get("qty"));
        a.findViewById(R.id.btnShare).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith(base + "/pkg.html?p=1&"));
    }

    @Test public void removedPlanFallsBackToTheCardsData() throws Exception {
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
}

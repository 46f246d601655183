package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {
    private CartActivity openWithTwo() {
        for (String[] p : new String[][]{{"1", "移动花卡", "29"}, {"4", "联通沃派卡", "9"}}) {
            HashMap<String, String> m = new HashMap<String, String>();
            m.put("product_id", p[0]); m.put("product_name", p[1]); m.put("price", p[2]);
            Cart.add(RuntimeEnvironment.getApplication(), m);
        }
        return Robolectric.buildActivity(CartActivity.class).setup().get();
    }

    @Test public void selectAllTotalsAndChecksOutTheFirst() {
        CartActivity a = openWithTwo();
        assertEquals("购物车（2）", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("2", ((TextView) a.findViewById(R.id.cartBadge)).getText().toString());
        ListView list = a.findViewById(R.id.listCart);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnPlus).performClick();
        a.findViewById(R.id.ckAll).performClick();
        assertEquals("合计 ¥67   共 2 件", ((TextView) a.findViewById(R.id.tvTotal)).getText().toString());
        a.findViewById(R.id.btnCheckout).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(SubmitActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("1", it.getStringExtra("product_id"));
        assertEquals("2", it.getStringExtra("qty"));
    }

    @Test public void manageModeDeletesTheTicked() {
        CartActivity a = openWithTwo();
        a.findViewById(R.id.btnEdit).performClick();
        ListView list = a.findViewById(R.id.listCart);
        list.getAdapter().getView(1, null, list).findViewById(R.id.ckSelect).performClick();
        assertEquals("删除选中（1）", ((TextView) a.findViewById(R.id.btnCheckout)).getText().toString());
        a.findViewById(R.id.btnCheckout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Cart.count(a));
        assertEquals("移动花卡", Cart.getAll(a).get(0).get("product_name"));
    }
}

/*
 * Tests order lookup and order tracking. Orders are placed through the stub's push_order endpoint,
 * and their status is then rewritten through the stub's /stub/order_status endpoint. The tests
 * check what OrderQueryActivity lists for the default phone, and what OrderTrack.poll records,
 * notifies and shows in OrderTrackActivity. Lookups and polls answer asynchronously, so each check
 * first waits on StubServer.idleUntil or on the main looper.
 */
package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OrderQueryActivityTest {
    /**
     * Posts a fixed order for mobile and returns the order_sn found under data in the reply.
     */
    private String order(String base, String mobile) throws Exception {
        String body = StubServer.post(base + "/api/app/push_order", "{\"goods_id\":1,\"name\":\"张三\",\"mobile\":\""
                + mobile + "\",\"idcard\":\"11010119900101123X\",\"address\":\"北京市朝阳区\"}");
        return Net.get(Net.get(body, "data"), "order_sn");
    }

    /** Places an order for phone, made the default, and tracks it as SubmitActivity does; its order_sn. */
    private String tracked(String base, String phone) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        StubServer.pointAppAt(c, base, phone);
        String sn = order(base, phone);
        OrderTrack.add(c, sn, phone, "移动花卡");
        return sn;
    }

    @Test public void listsTheDefaultPhonesOrdersWithFailReason() throws Exception {
        String base = StubServer.base();
        // The third argument of pointAppAt sets the default phone, whose orders the page lists.
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), base, "13700000011");
        String sn = order(base, "13700000011");
        final OrderQueryActivity a = Robolectric.buildActivity(OrderQueryActivity.class).setup().get();
        final ListView list = a.findViewById(R.id.listOrders);
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1; }
        });
        View row = list.getAdapter().getView(0, null, list);
        // A freshly placed order shows 审核中.
        assertEquals("审核中", ((TextView) row.findViewById(R.id.status)).getText().toString());
        assertEquals("订单号 " + sn, ((TextView) row.findViewById(R.id.sn)).getText().toString());
        // no status: inferred from the fields, where the empty fail_reason is no failure
        StubServer.post(base + "/stub/order_status", "{\"order_sn\":\"" + sn + "\",\"status\":\"\"}");
        a.findViewById(R.id.btnQuery).performClick();
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The wait is for the text to leave 审核中, because the list refreshes asynchronously
                // after the query button.
                return list.getVisibility() == View.VISIBLE && !"审核中".equals(((TextView) list.getAdapter()
                        .getView(0, null, list).findViewById(R.id.status)).getText().toString());
            }
        });
        assertEquals("已出号", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.status)).getText().toString());
        // A failure status with a fail_reason puts that reason, with the 失败原因： prefix, under the
        // row.
        StubServer.post(base + "/stub/order_status", "{\"order_sn\":\"" + sn + "\",\"status\":\"审核失败\",\"fail_reason\":\"证件照片不清晰\"}");
        a.findViewById(R.id.btnQuery).performClick();
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && "审核失败".equals(((TextView) list.getAdapter()
                        .getView(0, null, list).findViewById(R.id.status)).getText().toString());
            }
        });
        assertEquals("失败原因：证件照片不清晰", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tvReason)).getText().toString());
    }

    @Test public void trackedOrderMovesOnAndNotifies() throws Exception {
        String base = StubServer.base();
        final Context c = RuntimeEnvironment.getApplication();
        String sn = tracked(base, "13700000012");
        // Notifications are switched on before the poll, so the status change below is expected to
        // raise one.
        OrderTrack.setNotify(c, true);
        StubServer.post(base + "/stub/order_status", "{\"order_sn\":\"" + sn + "\",\"status\":\"已发货\",\"logistics_no\":\"SF100\"}");
        OrderTrack.poll(c);
        StubServer.idleUntil(new Callable<Boolean>() {
            // 已发货 maps to step 2.
            public Boolean call() { return OrderTrack.all(c).get(0).step == 2; }
        });
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The change also counts as one pending update, and OrderTrackActivity shows it as a
        // status line.
        assertEquals(1, OrderTrack.pendingCount(c));
        OrderTrackActivity t = Robolectric.buildActivity(OrderTrackActivity.class).setup().get();
        assertTrue(Ui.find(t.getWindow().getDecorView(), "状态更新：已发货") != null);
    }

    @Test public void earlyOrEmptyStatusKeepsTrackingOnReview() throws Exception {
        String base = StubServer.base();
        final Context c = RuntimeEnvironment.getApplication();
        String sn = tracked(base, "13700000013");
        StubServer.post(base + "/stub/order_status", "{\"order_sn\":\"" + sn + "\",\"status\":\"下单成功\"}");
        OrderTrack.poll(c);
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return OrderTrack.all(c).get(0).step != 0; }
        });
        // 下单成功 maps to step 1, and the order is not done.
        assertEquals(1, OrderTrack.all(c).get(0).step);
        assertFalse(OrderTrack.all(c).get(0).done);
        // no status at all shows the step's name, once: a later poll with the same answer adds nothing
        StubServer.post(base + "/stub/order_status", "{\"order_sn\":\"" + sn + "\",\"status\":\"\"}");
        OrderTrack.poll(c);
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return "审核中".equals(OrderTrack.all(c).get(0).statusText); }
        });
        // A second poll with the same empty status is expected to leave the history unchanged.
        OrderTrack.poll(c);
        // its answer is posted to the main looper: wait for it there, then run it
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) new CountDownLatch(1).await(20, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Three entries remain after three polls, so the repeated answer added nothing.
        assertEquals(3, OrderTrack.all(c).get(0).history.size());
    }
}

/*
 * Tests the order form against the stub server. open builds SubmitActivity with the extras the
 * cart or the detail page would pass, and fill types the three text fields. orders asks the
 * server, through the app's own Api, which orders exist for a phone. A successful submit is
 * recognised by OrderTrackActivity being started, which waitTrackStarted polls for. The tests
 * cover a cart order with a chosen number, a plan needing three ID photos, the phone gate with
 * validation order, and a server refusal shown on the page.
 */
package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SubmitActivityTest {
    /**
     * Shared server address, kept so open can save a phone alongside the same override that setUp
     * wrote.
     */
    private String base;

    @Before public void setUp() throws Exception {
        base = StubServer.base();
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), base, null);
    }

    /** Opens the page as the cart (qty) or the detail page (idcard_photo) does; null phone: none saved. */
    private SubmitActivity open(String id, String phone, String qty, int idcardPhoto) {
        // pointAppAt rewrites the override and adds the default phone; with null nothing is saved,
        // which is how the gate test gets no phone.
        if (phone != null) StubServer.pointAppAt(RuntimeEnvironment.getApplication(), base, phone);
        Intent it = new Intent(RuntimeEnvironment.getApplication(), SubmitActivity.class)
                .putExtra("product_id", id).putExtra("product_name", "套餐" + id).putExtra("price", "29");
        // qty marks a cart order and idcard_photo a detail-page order; the two extras are never
        // sent together.
        if (qty != null) it.putExtra("qty", qty); else it.putExtra("idcard_photo", idcardPhoto);
        return Robolectric.buildActivity(SubmitActivity.class, it).setup().get();
    }

    private static void fill(Activity a, String name, String card, String address) {
        ((EditText) a.findViewById(R.id.etName)).setText(name);
        ((EditText) a.findViewById(R.id.etCard)).setText(card);
        ((EditText) a.findViewById(R.id.etAddress)).setText(address);
    }

    /** The server's orders for a phone, through the app's own Api.listOrder. */
    private static List<String> orders(String phone) throws Exception {
        // A one-element array lets the anonymous callback hand back its result; err fills it too,
        // so the wait ends on failure as well as on success.
        final String[] body = new String[1];
        new Api(RuntimeEnvironment.getApplication()).listOrder(phone, new Net.Cb() {
            public void ok(String b) { body[0] = b; }
            public void err(String m) { body[0] = m; }
        });
        StubServer.idleUntil(new Callable<Boolean>() { public Boolean call() { return body[0] != null; } });
        // The body is read as data.list and split into one JSON string per order.
        return Net.splitArray(Net.get(Net.get(body[0], "data"), "list"));
    }

    private static void waitTrackStarted(final Activity a) throws Exception {
        StubServer.idleUntil(new Callable<Boolean>() { public Boolean call() {
            // peekNextStartedActivity leaves the intent queued, so repeated polls keep seeing the
            // same next started activity until it is the tracking page.
            Intent i = shadowOf(a).peekNextStartedActivity();
            // the picker intents started before have no component
            return i != null && i.getComponent() != null && OrderTrackActivity.class.getName().equals(i.getComponent().getClassName());
        }});
    }

    @Test public void cartOrderWithChosenNumberIsPlacedAndTracked() throws Exception {
        final SubmitActivity a = open("1", "13700000001", "2", 0);
        // For qty 2 the price line shows the monthly price, two spaces and × 2.
        assertEquals("¥29/月  × 2", ((TextView) a.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals("13700000001", ((EditText) a.findViewById(R.id.etMobile)).getText().toString());
        final Spinner sp = a.findViewById(R.id.spPhone);
        // The number spinner fills asynchronously. Refreshing must then change its first entry
        // before position 1 is picked, so the chosen number comes from the refreshed list.
        StubServer.idleUntil(new Callable<Boolean>() { public Boolean call() { return sp.getCount() > 0; } });
        final String first = sp.getItemAtPosition(0).toString();
        a.findViewById(R.id.btnRefreshCard).performClick();
        StubServer.idleUntil(new Callable<Boolean>() { public Boolean call() { return !first.equals(sp.getItemAtPosition(0)); } });
        sp.setSelection(1);
        // Remembered to match against the select_mobile value the server stored for the order.
        String chosen = sp.getItemAtPosition(1).toString();
        fill(a, "张三", "11010119900101123X", "北京市朝阳区一号");
        a.findViewById(R.id.btnSubmit).performClick();
        waitTrackStarted(a);
        // A successful order finishes the form, and exactly one order exists for the phone.
        assertTrue(a.isFinishing());
        List<String> mine = orders("13700000001");
        assertEquals(1, mine.size());
        assertEquals(chosen, Net.get(mine.get(0), "select_mobile"));
        // OrderTrack keeps a local entry whose sn must equal the server's order_sn and whose goods
        // equals the product_name extra.
        OrderTrack.Item t = OrderTrack.all(a).get(0);
        assertEquals(Net.get(mine.get(0), "order_sn"), t.sn);
        assertEquals("套餐1", t.goods);
    }

    /**
     * NATIVE graphics mode is used so the 1600×1000 bitmap is encoded into real JPEG bytes for the
     * uploads.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoPlanFromCartUploadsThreeImagesAndOrders() throws Exception {
        final SubmitActivity a = open("6", "13700000002", "1", 0);
        // the cart gives no idcard_photo: the page reads it from the plan detail
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return a.findViewById(R.id.photoCard).getVisibility() == View.VISIBLE; }
        });
        Bitmap bm = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        int[] slots = {R.id.slotFront, R.id.slotBack, R.id.slotHead};
        String[] names = {"身份证人像面", "身份证国徽面", "免冠照"};
        for (int i = 0; i < 3; i++) {
            a.findViewById(slots[i]).performClick();
            // Each slot starts a GET_CONTENT picker for images. The result's content URI is
            // registered with the shadow resolver, so the page reads the JPEG as if the user had
            // picked it.
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());
            Uri u = Uri.parse("content://media/picked/" + i);
            shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(jpeg.toByteArray()));
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(u));
            // Each upload is confirmed by a toast naming its slot, in the order front, back, head.
            // The loop waits for that toast before opening the next slot.
            final String done = names[i] + "已上传";
            StubServer.idleUntil(new Callable<Boolean>() { public Boolean call() { return done.equals(ShadowToast.getTextOfLatestToast()); } });
        }
        fill(a, "李四", "110101199001011234", "上海市浦东新区二号");
        a.findViewById(R.id.btnSubmit).performClick();
        // the server refuses a photo plan without all three urls, so the start proves they went out
        waitTrackStarted(a);
    }

    @Test public void gateSetsPhoneThenValidationNamesFirstWrongFieldAndSendsNothing() throws Exception {
        // Plan 4 from the detail page with idcard_photo 2 and no saved phone makes the page open a
        // gate dialog. Its first child is the number field and its second a checkbox.
        SubmitActivity a = open("4", null, null, 2);
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gate.isShowing());
        LinearLayout box = (LinearLayout) shadowOf(gate).getView();
        ((EditText) box.getChildAt(0)).setText("13700000003");
        ((CheckBox) box.getChildAt(1)).setChecked(true);
        // After the positive button, the number is in the mobile field; because idcard_photo was
        // non-zero, the photo card is visible.
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("13700000003", ((EditText) a.findViewById(R.id.etMobile)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.photoCard).getVisibility());

        // Each row holds name, ID number, address and the expected toast. The rows put one more
        // field right each time, showing that only the first wrong field is named: a 14-digit ID
        // fails the 18-digit rule, and a single space counts as no address.
        String[][] steps = {
            {"", "", "", "请填写姓名"},
            {"王五", "11010119900101", "", "请填写正确的 18 位身份证号"},
            {"王五", "110101199001011234", " ", "请填写收货地址"},
            {"王五", "110101199001011234", "广州市天河区三号", "请上传身份证人像面"},
        };
        for (String[] s : steps) {
            fill(a, s[0], s[1], s[2]);
            a.findViewById(R.id.btnSubmit).performClick();
            assertEquals(s[3], ShadowToast.getTextOfLatestToast());
        }
        // No order reached the server and no page was started, so validation stopped every submit
        // before any request.
        assertEquals(0, orders("13700000003").size());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void refusalIsShownOnThePageWithContactButton() throws Exception {
        // Plan 99 makes the server refuse the order. idcard_photo is 0 here, so the three text
        // fields are enough for the submit to go out.
        final SubmitActivity a = open("99", "13700000004", null, 0);
        fill(a, "赵六", "110101199001011234", "深圳市南山区四号");
        a.findViewById(R.id.btnSubmit).performClick();
        // The refusal stays on the form: the help card becomes visible and the result line carries
        // the server's reason.
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return a.findViewById(R.id.failHelpCard).getVisibility() == View.VISIBLE; }
        });
        assertEquals("下单未成功：套餐不存在或已下架", ((TextView) a.findViewById(R.id.tvResult)).getText().toString());
        a.findViewById(R.id.btnContact).performClick();
        AlertDialog svc = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(svc.isShowing());
        assertEquals("联系客服", shadowOf(svc).getTitle().toString());
    }
}

/*
 * Tests SettingsActivity rows: the rows that open other screens, the default phone change done
 * through DefaultPhoneActivity, the update check, the log dialog and the cache-clearing dialog.
 * Dialogs are opened by clicking a row, and the main looper is idled after every click so that
 * their rows and effects exist before the checks.
 */
package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The controller is kept so a test can pause and resume the page around another activity.
     */
    private ActivityController<SettingsActivity> ctl;
    private SettingsActivity a;

    @Before public void setUp() throws Exception {
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), StubServer.base(), "13800138000");
        ctl = Robolectric.buildActivity(SettingsActivity.class).setup();
        a = ctl.get();
    }

    /**
     * Clicks the row and returns the intent of the activity it started.
     */
    private Intent click(int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private AlertDialog dialogOf(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // lays the dialog out, so its list rows exist
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Presses a dialog button, then idles the main looper so its action has run.
     */
    private void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void rowsOpenTheirScreens() {
        assertEquals(ApiConfigActivity.class.getName(), click(R.id.svcApi).getComponent().getClassName());
        assertEquals(ContactServiceActivity.class.getName(), click(R.id.svcService).getComponent().getClassName());
        assertEquals(QualificationActivity.class.getName(), click(R.id.svcQual).getComponent().getClassName());
        assertEquals(ChangelogActivity.class.getName(), click(R.id.svcChangelog).getComponent().getClassName());
    }

    @Test public void phoneRowChangesTheNumberAndShowsIt() {
        TextView phone = a.findViewById(R.id.headerPhone);
        assertEquals("13800138000", phone.getText().toString());
        Intent it = click(R.id.svcPhone);
        assertEquals("change", it.getStringExtra(DefaultPhoneActivity.EXTRA_MODE));
        // The page is paused while DefaultPhoneActivity saves, and after resume the header shows
        // the new number.
        ctl.pause();
        Activity dp = Robolectric.buildActivity(DefaultPhoneActivity.class, it).setup().get();
        ((TextView) dp.findViewById(R.id.dpInput)).setText("13900139000");
        dp.findViewById(R.id.dpSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dp).getResultCode());
        ctl.resume();
        assertEquals("13900139000", phone.getText().toString());
    }

    @Test public void checkUpdateOnTheSameBuildSaysLatest() throws Exception {
        assertEquals(App.VERSION, ((TextView) a.findViewById(R.id.tvVersion)).getText().toString());
        a.findViewById(R.id.svcUpdate).performClick();
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return ShadowToast.getTextOfLatestToast() != null; }
        });
        // The stub reports the same build, so the update check only toasts that this is the latest
        // version.
        assertEquals("已是最新版本 1.999d（构建 48）", ShadowToast.getTextOfLatestToast());
    }

    @Test public void logDialogCopiesAndClears() {
        AppLog.i("Test", "日志一行");
        // The dump is taken before the dialog opens; the positive button copies exactly that text.
        String text = AppLog.dump();
        press(dialogOf(R.id.svcLog), DialogInterface.BUTTON_POSITIVE);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, cm.getPrimaryClip().getItemAt(0).getText().toString());
        press(dialogOf(R.id.svcLog), DialogInterface.BUTTON_NEUTRAL);
        // The neutral button empties the log.
        assertEquals(0, AppLog.byteSize());
    }

    @Test public void cacheDialogClearsOnlyTickedEntries() throws Exception {
        ImageLoader.clearCache();   // pictures other tests loaded stay in the static cache
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("product_id", "1");
        item.put("product_name", "测试卡");
        Cart.add(a, item);
        File snap = new File(a.getCacheDir(), "products.json");
        FileOutputStream out = new FileOutputStream(snap);
        // The 3072-byte snapshot is listed as 3.0 KB, since 3072 / 1024 = 3.0.
        out.write(new byte[3072]);
        out.close();
        AppLog.i("Test", "待清理");
        // The expected total covers the snapshot, the log and the image cache but not the cart,
        // which is unticked below. With an empty log and image cache the toast would read 已清理 3.0
        // KB.
        long freed = 3072 + AppLog.byteSize() + ImageLoader.approxBytes();

        AlertDialog d = dialogOf(R.id.svcClear);
        assertEquals("套餐列表缓存（3.0 KB）", d.getListView().getAdapter().getItem(2).toString());
        shadowOf(d).clickOnItem(0);   // untick 购物车
        press(d, DialogInterface.BUTTON_POSITIVE);

        // The unticked cart keeps its one item while the ticked entries are emptied.
        assertEquals(1, Cart.count(a));
        assertFalse(snap.exists());
        assertEquals(0, AppLog.byteSize());
        assertEquals(String.format(Locale.US, "已清理 %.1f KB", freed / 1024.0), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ImageLoader.approxBytes());
    }
}

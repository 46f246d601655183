package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DocActivityTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private void awaitText(final View root, final String s) throws Exception {
        StubServer.idleUntil(new Callable<Boolean>() { public Boolean call() { return Ui.find(root, s) != null; } });
    }

    @Test public void agreementLinkOpensTheServersDocument() throws Exception {
        StubServer.pointAppAt(c, StubServer.base(), null);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        Ui.click(gate.getWindow().getDecorView(), "《服务协议》");
        Intent it = shadowOf(m).getNextStartedActivity();
        assertEquals("agreement.json", it.getStringExtra("doc"));
        DocActivity a = Robolectric.buildActivity(DocActivity.class, it).setup().get();
        assertEquals("服务协议", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        String title = Net.get(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/data/agreement.json")), "UTF-8"), "title");
        awaitText(a.findViewById(R.id.docList), title);
    }

    @Test public void helpCentreFromContactAndRetryAfterFailure() throws Exception {
        StubServer.pointAppAt(c, "http://127.0.0.1:9", "13800138000");
        ContactServiceActivity cs = Robolectric.buildActivity(ContactServiceActivity.class).setup().get();
        cs.findViewById(R.id.cardHelp).performClick();
        Intent it = shadowOf(cs).getNextStartedActivity();
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class, it).setup().get();
        assertEquals("帮助中心", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        View list = a.findViewById(R.id.docList);
        awaitText(list, "重试");
        StubServer.pointAppAt(c, StubServer.base(), null);
        Ui.click(list, "重试");
        awaitText(list, "帮助中心");
        assertNotNull(Ui.find(list, "办理"));
        cs.findViewById(R.id.cardOrder).performClick();
        assertEquals(OrderQueryActivity.class.getName(), shadowOf(cs).getNextStartedActivity().getComponent().getClassName());
    }
}

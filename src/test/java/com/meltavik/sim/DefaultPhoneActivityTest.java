package com.meltavik.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DefaultPhoneActivityTest {
    @Test public void changesAtMostThreeTimesADay() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), DefaultPhoneActivity.class).putExtra("mode", "change");
        String[] phones = {"13500000001", "13500000002", "13500000003", "13500000004"};
        for (int i = 0; i < phones.length; i++) {
            DefaultPhoneActivity a = Robolectric.buildActivity(DefaultPhoneActivity.class, it).setup().get();
            EditText in = a.findViewById(R.id.dpInput);
            in.setText("1234");
            assertFalse(a.findViewById(R.id.dpSave).isEnabled());
            in.setText(phones[i]);
            a.findViewById(R.id.dpSave).performClick();
            if (i < 3) {
                assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
                assertTrue(a.isFinishing());
            } else {
                assertEquals("今日修改次数已用完（每天限 3 次）", ShadowToast.getTextOfLatestToast());
                assertFalse(a.isFinishing());
            }
        }
        assertEquals("13500000003", UserPrefs.getDefaultPhone(RuntimeEnvironment.getApplication()));
    }
}

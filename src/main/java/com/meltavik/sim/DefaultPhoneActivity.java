/*
 * Screen for entering or changing the default phone number. The mode extra picks first-time setup
 * or change mode, and change mode prefills the current number and shows today's remaining changes
 * from UserPrefs. The save button is enabled only while UserPrefs accepts the trimmed input.
 * Saving reports RESULT_OK on success, skip reports RESULT_CANCELED, and the back button finishes
 * without setting a result.
 */
package com.meltavik.sim;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 默认手机号设置/修改页。
 *
 * <p>mode=change 为修改模式（预填当前号码并显示今日剩余修改次数），否则为首次设置；
 * allow_skip 控制是否显示跳过按钮。</p>
 */
public class DefaultPhoneActivity extends BaseActivity {

    /** 入口模式：change=修改，其他=首次设置 */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_ALLOW_SKIP = "allow_skip";

    private EditText phoneInput;
    private Button btnSave;
    private boolean allowSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_phone);

        // The skip button is shown unless the caller passes allow_skip as false; a missing extra
        // means skipping is allowed.
        allowSkip = getIntent().getBooleanExtra(EXTRA_ALLOW_SKIP, true);
        // Change mode needs the exact string "change"; a missing or different mode value means
        // first-time setup.
        boolean isChange = "change".equals(getIntent().getStringExtra(EXTRA_MODE));

        TextView title = findViewById(R.id.dpTitle);
        TextView tip = findViewById(R.id.dpTip);
        phoneInput = findViewById(R.id.dpInput);
        btnSave = findViewById(R.id.dpSave);
        Button btnSkip = findViewById(R.id.dpSkip);

        findViewById(R.id.dpBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        title.setText(isChange ? "修改默认手机号" : "设置默认手机号");
        if (isChange) {
            String cur = UserPrefs.getDefaultPhone(this);
            if (cur != null && !cur.isEmpty()) phoneInput.setText(cur);
            tip.setText("每天最多可修改 3 次（今日剩余 " + UserPrefs.remainingChangesToday(this) + " 次）");
        } else {
            tip.setText("下单与查单将始终使用此手机号，请填写你本人办卡用的号码");
        }

        // 保存按钮随输入有效性启用/置灰
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        // The watcher re-validates after every edit using the same trimmed check that saving
        // relies on.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                btnSave.setEnabled(UserPrefs.isValidPhone(s.toString().trim()));
            }
        });
        // The prefilled number is set before the watcher is attached, so the initial enabled state
        // has to be computed here by hand.
        btnSave.setEnabled(UserPrefs.isValidPhone(phoneInput.getText().toString().trim()));

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Result codes: 0 saved, 1 invalid number, and any other value is treated as the
                // daily change limit being reached, which keeps the screen open.
                int rc = UserPrefs.setDefaultPhone(DefaultPhoneActivity.this,
                        phoneInput.getText().toString().trim());
                if (rc == 0) {
                    setResult(RESULT_OK);
                    finish();
                } else if (rc == 1) {
                    Toast.makeText(DefaultPhoneActivity.this, "请输入有效的 11 位手机号（如 138…）", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DefaultPhoneActivity.this,
                            "今日修改次数已用完（每天限 3 次）", Toast.LENGTH_LONG).show();
                }
            }
        });

        if (allowSkip) {
            btnSkip.setVisibility(View.VISIBLE);
            btnSkip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Skipping returns RESULT_CANCELED, so the caller cannot tell it apart from
                    // backing out.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } else {
            btnSkip.setVisibility(View.GONE);
        }
    }
}

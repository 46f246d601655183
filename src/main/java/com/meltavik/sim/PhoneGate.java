/*
 * Gates entry on a stored default phone number. ensure runs the callback at once when UserPrefs
 * already holds a valid number; otherwise it and change both build a dialog through show. Save
 * stays disabled until refreshSave sees a valid trimmed number and, for first-time setup, a ticked
 * agreement box. A shared AtomicBoolean carries that consent between the checkbox, the text
 * watcher and the click handler. Saving goes through UserPrefs.setDefaultPhone, whose result code
 * decides between closing the dialog and showing a toast.
 */
package com.meltavik.sim;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 未设置有效默认手机号时弹出设置对话框；另提供修改默认手机号的入口。
 */
public class PhoneGate {

    /** 已设置有效手机号则直接回调；否则弹出设置对话框（带「暂不」按钮） */
    public static void ensure(Context ctx, final Runnable onReady) {
        ensure(ctx, onReady, true);
    }

    /**
     * 已设置有效手机号则直接回调；否则弹出首次设置对话框，
     * showCancel 决定是否展示「暂不」按钮。
     */
    public static void ensure(Context ctx, final Runnable onReady, boolean showCancel) {
        if (UserPrefs.hasValidPhone(ctx)) {
            if (onReady != null) onReady.run();
            return;
        }
        // First-time path: with isChange false nothing is prefilled, consent starts unticked, and
        // the agreement checkbox with document links is added.
        show(ctx, onReady, false, showCancel);
    }

    /** 主动修改（受每日次数限制，带「暂不」按钮） */
    public static void change(Context ctx, final Runnable onReady) {
        // The change dialog always has the cancel button and treats consent as already given, so
        // no checkbox appears.
        show(ctx, onReady, true, true);
    }

    /**
     * Builds the views, shows the dialog, then attaches the button handlers. The callback runs
     * only after a successful save or on cancel.
     */
    private static void show(final Context ctx, final Runnable onReady, boolean isChange, boolean showCancel) {
        final EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint("请输入 11 位手机号（如 138…）");
        input.setSingleLine(true);
        // Converts 18 dp to pixels, e.g. 18 × 2.0 density = 36 px.
        int pad = (int) (18 * ctx.getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);

        // 修改时预填已存手机号
        String current = UserPrefs.getDefaultPhone(ctx);
        if (isChange && current != null && !current.isEmpty()) {
            input.setText(current);
        }

        // Consent is pre-granted when changing, because that dialog has no checkbox to tick.
        final AtomicBoolean agreed = new AtomicBoolean(isChange); // 首次设置默认未同意
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(input);

        // One-slot holder so the checkbox listener, created before the dialog exists, can reach it
        // later. It stays null until the dialog is created.
        final AlertDialog[] dlgRef = new AlertDialog[1];
        if (!isChange) {
            CheckBox cb = new CheckBox(ctx);
            cb.setText("我已阅读并同意全部协议");
            cb.setTextSize(13);
            int p = (int) (8 * ctx.getResources().getDisplayMetrics().density);
            cb.setPadding(0, p, 0, 0);
            container.addView(cb);

            LinearLayout links = new LinearLayout(ctx);
            links.setOrientation(LinearLayout.HORIZONTAL);
            int gap = (int) (6 * ctx.getResources().getDisplayMetrics().density);
            String[][] docs = {{"terms.json", "使用条款"}, {"agreement.json", "服务协议"}, {"privacy.json", "隐私政策"}};
            for (int i = 0; i < docs.length; i++) {
                final String docFile = docs[i][0];
                final String docTitle = docs[i][1];
                TextView link = new TextView(ctx);
                link.setText("《" + docTitle + "》");
                link.setTextSize(12);
                link.setTextColor(ctx.getResources().getColor(R.color.brand));
                // Only links after the first get a left gap, so the first sits flush with the
                // row's start.
                link.setPadding(i == 0 ? 0 : gap, p, 0, 0);
                link.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Opens DocActivity with the document file name and its title as extras.
                        Intent i = new Intent(ctx, DocActivity.class);
                        i.putExtra("doc", docFile);
                        i.putExtra("title", docTitle);
                        ctx.startActivity(i);
                    }
                });
                links.addView(link);
            }
            container.addView(links);

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    agreed.set(isChecked);
                    // Skips the refresh if the box is toggled before the dialog reference is set.
                    if (dlgRef[0] != null) refreshSave(dlgRef[0], input, agreed);
                }
            });
        }

        // The positive button gets a null listener here and its real handler is attached after
        // show(), so a rejected save leaves the dialog open. setCancelable(false) keeps the back
        // key from closing it.
        AlertDialog.Builder b = new AlertDialog.Builder(ctx)
                .setTitle(isChange ? "修改默认手机号" : "设置默认手机号")
                .setMessage(isChange
                        ? "每天最多可修改 3 次（今日剩余 " + UserPrefs.remainingChangesToday(ctx) + " 次）"
                        : "下单与查单将始终使用此手机号，请填写你本人办卡用的号码\n（未设置无法进入应用）")
                .setView(container)
                .setCancelable(false)
                .setPositiveButton("保存", null);
        if (showCancel) {
            b.setNegativeButton("暂不", null);
        }

        final AlertDialog dlg = b.create();
        dlgRef[0] = dlg;
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                refreshSave(dlg, input, agreed);
            }
        });
        // Dialog buttons can only be fetched after the dialog is shown, so the getButton calls
        // below must follow this line.
        dlg.show();

        Button positive = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive != null) {
            refreshSave(dlg, input, agreed);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Consent is checked again here, independently of the disabled state that
                    // refreshSave sets.
                    if (!agreed.get()) {
                        Toast.makeText(ctx, "请先勾选同意《使用条款》《服务协议》《隐私政策》", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int result = UserPrefs.setDefaultPhone(ctx, input.getText().toString().trim());
                    // Code 0 is treated as saved, 1 as an invalid number, and any other value as
                    // the daily change limit being used up.
                    if (result == 0) {
                        dlg.dismiss();
                        if (onReady != null) onReady.run();
                    } else if (result == 1) {
                        Toast.makeText(ctx, "请输入有效的 11 位手机号（如 138…）", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ctx, "今日修改次数已用完（每天限 3 次）", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // Cancel also dismisses the dialog and runs onReady, so the caller proceeds even when no
        // number was saved.
        if (showCancel) {
            Button negative = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negative != null) {
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dlg.dismiss();
                        if (onReady != null) onReady.run();
                    }
                });
            }
        }
    }

    private static void refreshSave(AlertDialog dlg, EditText input, AtomicBoolean agreed) {
        Button positive = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive == null) return;
        // Save is enabled only when the trimmed text passes isValidPhone and consent is set; a
        // valid number with the box unticked still leaves it disabled.
        positive.setEnabled(UserPrefs.isValidPhone(input.getText().toString().trim()) && agreed.get());
    }
}

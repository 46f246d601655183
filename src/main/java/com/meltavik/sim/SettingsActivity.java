package com.meltavik.sim;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/** 「我的」tab：默认手机号、网络服务、客服、资质、更新日志、检查更新、运行日志、清理缓存。 */
public class SettingsActivity extends BaseActivity {
    private static final int REQ_PHONE = 1;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Net.initSsl(this);
        setContentView(R.layout.activity_settings);
        setupNav(R.id.tabSettings);
        ((TextView) findViewById(R.id.tvVersion)).setText(App.VERSION);

        findViewById(R.id.svcPhone).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(SettingsActivity.this, DefaultPhoneActivity.class);
                it.putExtra(DefaultPhoneActivity.EXTRA_MODE, "change");
                startActivityForResult(it, REQ_PHONE);
            }
        });
        open(R.id.svcApi, ApiConfigActivity.class);
        open(R.id.svcService, ContactServiceActivity.class);
        open(R.id.svcQual, QualificationActivity.class);
        open(R.id.svcChangelog, ChangelogActivity.class);
        findViewById(R.id.svcUpdate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { checkUpdate(); }
        });
        findViewById(R.id.svcLog).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showLog(); }
        });
        findViewById(R.id.svcClear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showClear(); }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        updateCartBadge();
        // 从修改手机号页回来时也走这里，显示新号码
        String phone = UserPrefs.getDefaultPhone(this);
        ((TextView) findViewById(R.id.headerPhone)).setText(phone.isEmpty() ? "未设置" : phone);
    }

    private void open(int id, final Class<?> c) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { go(c, null); }
        });
    }

    private void checkUpdate() {
        CheckUpdate.check(this, new CheckUpdate.Cb() {
            public void onLatest(String msg) {
                Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_LONG).show();
            }
            public void onUpdate(String version, String apk, String note, String log, boolean hot, int code,
                    boolean needFullUpdate) {
                // 手动检查：用户点过「以后再说」的版本也照常弹出
                UpdateHelper.show(SettingsActivity.this, version, apk, note, log, hot, code, needFullUpdate);
            }
        });
    }

    private void showLog() {
        final String text = AppLog.dump();
        TextView tv = new TextView(this);
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        tv.setPadding(p, p, p, p);
        tv.setTextSize(12);
        tv.setTextIsSelectable(true);
        tv.setText(text);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        new AlertDialog.Builder(this).setTitle("运行日志").setView(sv)
                .setPositiveButton("复制", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("AppLog", text));
                        Toast.makeText(SettingsActivity.this, "日志已复制", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNeutralButton("清空", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        AppLog.clear();
                        Toast.makeText(SettingsActivity.this, "日志已清空", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private void showClear() {
        final File snapshot = new File(getCacheDir(), "products.json");   // MainActivity.saveCache 写的套餐快照
        final long[] sizes = {Cart.sizeBytes(this), ImageLoader.approxBytes(),
                snapshot.length(), AppLog.byteSize()};
        String[] names = {"购物车", "图片缓存", "套餐列表缓存", "运行日志"};
        final boolean[] ticked = {true, true, true, true};
        for (int i = 0; i < names.length; i++) names[i] += "（" + human(sizes[i]) + "）";
        new AlertDialog.Builder(this).setTitle("清理缓存")
                .setMultiChoiceItems(names, ticked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface d, int which, boolean checked) { ticked[which] = checked; }
                })
                .setPositiveButton("清理", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        long freed = 0;
                        for (int i = 0; i < ticked.length; i++) if (ticked[i]) freed += sizes[i];
                        if (ticked[0]) { Cart.clear(SettingsActivity.this); updateCartBadge(); }
                        if (ticked[1]) ImageLoader.clearCache();
                        if (ticked[2]) snapshot.delete();
                        if (ticked[3]) AppLog.clear();
                        Toast.makeText(SettingsActivity.this, "已清理 " + human(freed), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 字节数转可读大小，如 1.2 KB */
    private static String human(long n) {
        if (n < 1024) return n + " B";
        if (n < 1024 * 1024) return String.format(Locale.US, "%.1f KB", n / 1024.0);
        return String.format(Locale.US, "%.1f MB", n / (1024.0 * 1024));
    }
}

package com.meltavik.sim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** 新版本弹窗、更新日志拆行、热更新后的页面重载钩子。 */
public final class UpdateHelper {
    private static final String PREF = "sim_update";
    private static final String KEY_DISMISSED = "dismissed_code";
    /** 热更新应用后要重载的页面（HotUpdate 在主线程调用） */
    static Runnable sReloadHook;

    private UpdateHelper() {}

    /** 日志按行拆开，顺序不变、空行也保留；字面的 \n 也算换行 */
    public static List<String> parseLogLinesFull(String log) {
        List<String> out = new ArrayList<String>();
        if (log == null) return out;
        for (String s : log.replace("\\n", "\n").split("\r?\n", -1)) out.add(s);
        return out;
    }

    public static void setReloadHook(Runnable r) { sReloadHook = r; }

    public static boolean isDismissed(Context ctx, int code) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_DISMISSED, Integer.MIN_VALUE) == code;
    }

    public static void show(final Activity a, String version, final String apk, String note, String log,
                            final boolean hot, final int code, final boolean needFullUpdate) {
        StringBuilder msg = new StringBuilder();
        if (note != null && !note.isEmpty()) msg.append(note).append("\n\n");
        for (String line : parseLogLinesFull(log)) msg.append(line).append('\n');
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("发现新版本 " + version)
                .setMessage(msg.toString().trim())
                .setCancelable(!needFullUpdate)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        if (hot && !needFullUpdate) {
                            HotUpdate.check(a);
                            Toast.makeText(a, "正在更新，完成后自动刷新", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk))); }
                        catch (Exception e) { Toast.makeText(a, "无法打开下载地址", Toast.LENGTH_SHORT).show(); }
                    }
                });
        if (!needFullUpdate) {
            b.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    a.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(KEY_DISMISSED, code).apply();
                }
            });
        }
        b.show();
    }
}

package com.meltavik.sim;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 热更新：version.json 的 hot 为真且列出 files 时，把各文件下载到 getFilesDir()/hot，
 * 记下版本号后重载首页；WebActivity 用 asset() 优先提供这些本地文件。
 */
public final class HotUpdate {
    private static final String PREF = "sim_hot";
    private static final String KEY_CODE = "applied_code";

    private HotUpdate() {}

    public static void check(Context ctx) {
        final Context app = ctx.getApplicationContext();
        Api.getVersionJson(app, new Net.Cb() {
            public void ok(String body) {
                String hot = Net.get(body, "hot");
                if (!"1".equals(hot) && !"true".equalsIgnoreCase(hot)) return;
                final List<String> files = Net.splitStrings(Net.get(body, "files"));
                final String code = Net.get(body, "code");
                if (files.isEmpty() || code == null
                        || code.equals(app.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_CODE, null))) return;
                final String base = Api.effectiveBase(app);
                new Thread(new Runnable() {
                    public void run() { apply(app, base, files, code); }
                }).start();
            }
            public void err(String msg) { AppLog.w("HotUpdate", "读取版本信息失败：" + msg); }
        });
    }

    /** 先全部下到临时目录，都成功才替换 hot 目录；失败只记日志，已应用的不动 */
    private static void apply(Context app, String base, List<String> files, String code) {
        File tmp = new File(app.getFilesDir(), "hot_tmp"), dir = new File(app.getFilesDir(), "hot");
        try {
            clear(tmp);
            tmp.mkdirs();
            for (String name : files) {
                byte[] data = Net.download(base + "/" + name);
                FileOutputStream out = new FileOutputStream(new File(tmp, new File(name).getName()));
                try { out.write(data); } finally { out.close(); }
            }
            clear(dir);
            if (!tmp.renameTo(dir)) throw new Exception("无法替换热更新目录");
            app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_CODE, code).commit();
            AppLog.i("HotUpdate", "已应用热更新 code=" + code + "，共 " + files.size() + " 个文件");
            final Runnable hook = UpdateHelper.sReloadHook;
            if (hook != null) new Handler(Looper.getMainLooper()).post(hook);
        } catch (Exception e) {
            AppLog.e("HotUpdate", "热更新失败", e);
            clear(tmp);
        }
    }

    private static void clear(File d) {
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) f.delete();
        d.delete();
    }

    /** 已下载的热更新文件，没有返回 null */
    public static File asset(Context ctx, String name) {
        File f = new File(new File(ctx.getFilesDir(), "hot"), name);
        return f.isFile() ? f : null;
    }

    public static String mime(String name) {
        String n = name == null ? "" : name.toLowerCase();
        String ext = n.substring(n.lastIndexOf('.') + 1);
        if (ext.equals("html")) return "text/html";
        if (ext.equals("js")) return "application/javascript";
        if (ext.equals("css")) return "text/css";
        if (ext.equals("json")) return "application/json";
        if (ext.equals("png")) return "image/png";
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        if (ext.equals("gif")) return "image/gif";
        if (ext.equals("svg")) return "image/svg+xml";
        if (ext.equals("webp")) return "image/webp";
        if (ext.equals("ico")) return "image/x-icon";
        if (ext.equals("woff")) return "font/woff";
        if (ext.equals("woff2")) return "font/woff2";
        return "application/octet-stream";
    }
}

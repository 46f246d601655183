package com.meltavik.sim;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** Test helper: runs stubs/server.py on a free port and points the app's 网络服务 override at it. */
final class StubServer {
    private static String sBase;

    private StubServer() {}

    /** The shared server on stubs/data, started once per test JVM. */
    static synchronized String base() throws Exception {
        if (sBase == null) sBase = start("stubs/data");
        return sBase;
    }

    /** A server of its own on another data folder. */
    static String start(String dataDir) throws Exception {
        final Process p = new ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--data", dataDir)
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { p.destroy(); } });
        String line = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")).readLine();
        if (line == null || !line.contains("http")) throw new IllegalStateException("stub server: " + line);
        return line.substring(line.indexOf("http")).trim();
    }

    /** A server of its own on a copy of stubs/data where one file has other content. */
    static String startWith(String file, String content) throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("stubdata");
        for (String sub : new String[]{"", "img", "hot"}) {
            java.io.File[] fs = new java.io.File("stubs/data", sub).listFiles();
            java.nio.file.Files.createDirectories(dir.resolve(sub));
            for (java.io.File f : fs) if (f.isFile()) java.nio.file.Files.copy(f.toPath(), dir.resolve(sub).resolve(f.getName()));
        }
        java.nio.file.Files.write(dir.resolve(file), content.getBytes("UTF-8"));
        return start(dir.toString());
    }

    /** products.json with stubs/data's plans and copies of them named as 电信 plans up to n plans (ids 9…n). */
    static org.json.JSONArray plans(int n) throws Exception {
        org.json.JSONArray a = new org.json.JSONArray(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/data/products.json")), "UTF-8"));
        for (int id = a.length() + 1; id <= n; id++) {
            org.json.JSONObject p = new org.json.JSONObject(a.getJSONObject((id - 9) % 8).toString());
            String name = p.getString("name");
            a.put(p.put("id", id).put("operator", "中国电信").put("name", "电信副卡" + id + "号 " + name.substring(name.indexOf(' ') + 1)));
        }
        return a;
    }

    /** Sets sim_pref api_base_override, as ApiConfigActivity saves it, and a default phone. */
    static void pointAppAt(Context c, String base, String phone) {
        c.getSharedPreferences("sim_pref", 0).edit().putString("api_base_override", base).commit();
        if (phone != null) c.getSharedPreferences("sim_user_pref", 0).edit().putString("default_phone", phone).commit();
    }

    /** POSTs JSON straight to the server, as the operator's side or another client would; returns the body. */
    static String post(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream o = c.getOutputStream();
        o.write(json.getBytes("UTF-8"));
        o.close();
        String body = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        c.disconnect();
        return body;
    }

    /** Runs the paused main looper until cond holds; fails after about 10 s of real time. */
    static void idleUntil(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            pause(20);
        }
        throw new AssertionError("timed out waiting; log tail: " + AppLog.dump().substring(Math.max(0, AppLog.dump().length() - 800)));
    }

    /** Waits real time (Robolectric fakes the clock and sleeps of app and test classes), then idles. */
    static void pause(long ms) throws Exception {
        new java.util.concurrent.CountDownLatch(1).await(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

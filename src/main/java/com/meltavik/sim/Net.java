package com.meltavik.sim;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 网络请求 + 轻量 JSON 取值。请求在后台线程执行，回调一律回到主线程（调用方直接改界面）。
 * JSON 以字符串传递：get/pick 取字段，splitArray/splitStrings 拆数组。
 */
public final class Net {

    public interface Cb {
        void ok(String body);
        void err(String msg);
    }

    private static final int CONNECT_TIMEOUT = 8000;
    private static final int READ_TIMEOUT = 15000;
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 自带根证书 + 系统根证书的信任库；只用于本站域名 */
    private static SSLSocketFactory sFactory;
    private static final Set<String> ALLOWED = new CopyOnWriteArraySet<String>();

    private Net() {}

    public static void getJson(String url, Cb cb) { send("GET", url, null, cb); }

    public static void postJson(String url, String json, Cb cb) { send("POST", url, json, cb); }

    private static void send(final String method, final String url, final String json, final Cb cb) {
        AppLog.req("Net", method, url, null);
        POOL.execute(new Runnable() {
            public void run() {
                String body = null, error = null;
                HttpURLConnection c = null;
                try {
                    c = open(url);
                    c.setRequestMethod(method);
                    if (json != null) {
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = c.getOutputStream();
                        out.write(json.getBytes("UTF-8"));
                        out.close();
                    }
                    body = new String(readOk(c), "UTF-8");
                } catch (Exception e) {
                    error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                } finally {
                    if (c != null) c.disconnect();
                }
                if (error != null) AppLog.w("Net", method + " " + url + " 失败：" + error);
                final String b = body, m = error;
                MAIN.post(new Runnable() {
                    public void run() { if (m == null) cb.ok(b); else cb.err(m); }
                });
            }
        });
    }

    /** 同步 GET 原始字节（图片、热更新文件用），须在后台线程调用；非 2xx 抛异常 */
    static byte[] download(String url) throws Exception {
        HttpURLConnection c = open(url);
        try { return readOk(c); } finally { c.disconnect(); }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c instanceof HttpsURLConnection && sFactory != null && allowed(c.getURL().getHost())) {
            ((HttpsURLConnection) c).setSSLSocketFactory(sFactory);
        }
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        return c;
    }

    private static byte[] readOk(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) throw new IOException("服务器返回 " + code);
        InputStream in = c.getInputStream();
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        } finally {
            in.close();
        }
    }

    // ---------- SSL ----------

    /** 首次调用：把 res/raw 的五张根证书与系统根证书合成一个信任库，并放行各候选接口域名 */
    public static synchronized void initSsl(Context ctx) {
        if (sFactory != null) return;
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            int[] roots = {R.raw.gts_root_r1, R.raw.gts_root_r2, R.raw.gts_root_r3, R.raw.gts_root_r4, R.raw.isrg_root_x1};
            for (int i = 0; i < roots.length; i++) {
                InputStream in = ctx.getResources().openRawResource(roots[i]);
                try { ks.setCertificateEntry("own" + i, cf.generateCertificate(in)); } finally { in.close(); }
            }
            TrustManagerFactory sys = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            sys.init((KeyStore) null);
            int n = 0;
            for (TrustManager tm : sys.getTrustManagers()) {
                if (!(tm instanceof X509TrustManager)) continue;
                for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers()) ks.setCertificateEntry("sys" + n++, c);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), null);
            sFactory = sc.getSocketFactory();
        } catch (Exception e) {
            AppLog.e("Net", "根证书加载失败，使用系统默认", e);
        }
        for (String b : Api.candidateBases(ctx)) {
            try { allowHostSuffix(new URL(b).getHost()); } catch (Exception ignored) {}
        }
    }

    public static void allowHostSuffix(String host) {
        if (host != null && !host.trim().isEmpty()) ALLOWED.add(host.trim().toLowerCase());
    }

    private static boolean allowed(String host) {
        if (host == null) return false;
        String h = host.toLowerCase();
        for (String s : ALLOWED) if (h.equals(s) || h.endsWith("." + s)) return true;
        return false;
    }

    // ---------- JSON（字符串形式）----------

    /** 对象文本中 key 的值：字符串去引号，对象/数组为其 JSON 文本，数字/布尔原样；缺 key 或非对象为 null */
    public static String get(String json, String key) {
        if (json == null || key == null) return null;
        int i = ws(json, 0);
        if (i >= json.length() || json.charAt(i) != '{') return null;
        i = ws(json, i + 1);
        while (i < json.length() && json.charAt(i) == '"') {
            int ke = skipString(json, i);
            if (ke < 0) return null;
            String k = unquote(json.substring(i, ke));
            i = ws(json, ke);
            if (i >= json.length() || json.charAt(i) != ':') return null;
            int vs = ws(json, i + 1), ve = skipValue(json, vs);
            if (ve < 0) return null;
            if (key.equals(k)) return valueText(json.substring(vs, ve));
            i = ws(json, ve);
            if (i < json.length() && json.charAt(i) == ',') i = ws(json, i + 1);
        }
        return null;
    }

    /** 依次取各 key，第一个非空值为准；都没有返回 null */
    public static String pick(String json, String... keys) {
        for (String k : keys) {
            String v = get(json, k);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    /** 数组文本拆成各元素的 JSON 文本；非数组为空表 */
    public static List<String> splitArray(String arr) {
        List<String> out = new ArrayList<String>();
        if (arr == null) return out;
        int i = ws(arr, 0);
        if (i >= arr.length() || arr.charAt(i) != '[') return out;
        i = ws(arr, i + 1);
        while (i < arr.length() && arr.charAt(i) != ']') {
            int e = skipValue(arr, i);
            if (e < 0) break;
            out.add(arr.substring(i, e));
            i = ws(arr, e);
            if (i < arr.length() && arr.charAt(i) == ',') i = ws(arr, i + 1);
        }
        return out;
    }

    /** 数组元素转纯字符串（字符串去引号，数字原样）；null 或非数组为空表 */
    public static List<String> splitStrings(String arr) {
        List<String> out = new ArrayList<String>();
        for (String e : splitArray(arr)) {
            String v = valueText(e);
            if (v != null) out.add(v);
        }
        return out;
    }

    /** 文本里第一个完整的 {…} 对象，没有返回 null */
    public static String extractObject(String text) {
        if (text == null) return null;
        for (int i = text.indexOf('{'); i >= 0; i = text.indexOf('{', i + 1)) {
            int e = skipValue(text, i);
            if (e > 0) return text.substring(i, e);
        }
        return null;
    }

    private static String valueText(String raw) {
        if (raw.startsWith("\"")) return unquote(raw);
        return "null".equals(raw) ? null : raw;
    }

    private static String unquote(String q) {
        try { return (String) new JSONTokener(q).nextValue(); } catch (Exception e) { return q.substring(1, q.length() - 1); }
    }

    private static int ws(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /** s[i] 为引号：返回结尾引号之后的位置，不完整为 -1 */
    private static int skipString(String s, int i) {
        for (int j = i + 1; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '\\') j++;
            else if (c == '"') return j + 1;
        }
        return -1;
    }

    /** 从 i 起的一个 JSON 值之后的位置，不完整为 -1 */
    private static int skipValue(String s, int i) {
        if (i >= s.length()) return -1;
        char c = s.charAt(i);
        if (c == '"') return skipString(s, i);
        if (c == '{' || c == '[') {
            int depth = 0;
            for (int j = i; j < s.length(); j++) {
                c = s.charAt(j);
                if (c == '"') {
                    j = skipString(s, j) - 1;
                    if (j < 0) return -1;
                } else if (c == '{' || c == '[') {
                    depth++;
                } else if ((c == '}' || c == ']') && --depth == 0) {
                    return j + 1;
                }
            }
            return -1;
        }
        int j = i;
        while (j < s.length() && ",}] \t\r\n".indexOf(s.charAt(j)) < 0) j++;
        return j > i ? j : -1;
    }
}

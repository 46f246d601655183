/*
 * Keeps one in-memory, timestamped log for the whole process. Every public logger funnels into
 * put, which formats a line as time, level letter, tag and message and then appends and trims it
 * under LOCK. Besides I, W and E, req logs at level R and step at level P. dump, clear and
 * byteSize read or reset the same buffer under that lock.
 */
package com.meltavik.sim;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 应用内运行日志缓冲（AppLog）
 *
 * 设计要点：
 *   - 截断：只保留最近 MAX_LINES 行（防止内存无界增长）
 *   - 轻量：内存 StringBuilder，分级记录（I/W/E），无外部依赖
 *   - 不改动任何业务逻辑——仅做记录与导出
 *
 * 用法：AppLog.i("Api", "msg");
 *       AppLog.w("Api", "网络异常 " + e.getMessage());
 *       AppLog.e("Api", "exception: ", e);
 */
public class AppLog {
    private static final int MAX_LINES = 800;            // 最多保留的行数
    private static final StringBuilder BUF = new StringBuilder();
    private static final Object LOCK = new Object();
    private static final SimpleDateFormat TS = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static void i(String tag, String msg) { put("I", tag, msg, null); }
    public static void w(String tag, String msg) { put("W", tag, msg, null); }
    public static void e(String tag, String msg) { put("E", tag, msg, null); }
    public static void e(String tag, String msg, Throwable t) { put("E", tag, msg, t); }

    /**
     * 记录请求线路：请求方法 + 接口 url，可附带额外信息
     */
    public static void req(String tag, String method, String url, String extra) {
        StringBuilder sb = new StringBuilder();
        // A null method is logged as GET and others are upper-cased; a null url logs as empty.
        sb.append(method == null ? "GET" : method.toUpperCase())
          .append(' ').append(url == null ? "" : url);
        if (extra != null && !extra.isEmpty()) sb.append("  ⟂  ").append(extra);
        put("R", tag, sb.toString(), null);
    }

    /**
     * 关键步骤埋点：记录「在做什么步骤 / 为了什么」
     */
    public static void step(String tag, String action, String purpose) {
        // step("Api", "a", "b") logs message a（为了：b） at level P.
        put("P", tag, action + "（为了：" + purpose + "）", null);
    }

    private static void put(String lvl, String tag, String msg, Throwable t) {
        StringBuilder line = new StringBuilder();
        // SimpleDateFormat is not thread-safe, so formatting is serialized on the shared instance
        // itself.
        synchronized (TS) { line.append(TS.format(new Date())); }
        line.append(' ').append(lvl).append('/').append(tag).append(": ").append(msg);
        if (t != null) {
            // Only the exception's simple class name and message are kept, no stack trace.
            line.append(" | ").append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
        }
        line.append('\n');
        synchronized (LOCK) {
            BUF.append(line);
            // 截断到最近 MAX_LINES 行
            int nl = -1;
            // nl is the number of excess lines: at 803 lines nl is 3, the scan stops after the
            // third newline, and deleting up to there leaves 800, which ends the loop.
            while ((nl = countLines() - MAX_LINES) > 0) {
                // 删掉最早多出的几行（删到对应换行为止）
                int lf = 0; int cut = 0;
                for (int i = 0; i < BUF.length(); i++) {
                    if (BUF.charAt(i) == '\n') { lf++; cut = i + 1; if (lf >= nl) break; }
                }
                BUF.delete(0, cut);
            }
        }
    }

    /**
     * Must be called with LOCK held; put is its only caller and holds it.
     */
    private static int countLines() {
        int n = 0;
        for (int i = 0; i < BUF.length(); i++) if (BUF.charAt(i) == '\n') n++;
        return n;
    }

    /** 取全部日志文本（供导出/查看） */
    public static String dump() {
        synchronized (LOCK) {
            // An empty buffer yields a placeholder rather than an empty string.
            return BUF.length() == 0 ? "(暂无日志)" : BUF.toString();
        }
    }

    /** 清空日志 */
    public static void clear() {
        synchronized (LOCK) { BUF.setLength(0); }
    }

    /** 当前日志字节数 */
    public static long byteSize() {
        synchronized (LOCK) {
            // This is the UTF-8 byte count; if encoding throws, the character count is returned
            // instead.
            try { return BUF.toString().getBytes("UTF-8").length; } catch (Exception e) { return BUF.length(); }
        }
    }
}

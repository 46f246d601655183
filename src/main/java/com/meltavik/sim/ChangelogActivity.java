/*
 * Requests version info through Api.getVersionJson and shows its "log" field as styled text in
 * tvLog. The callbacks pass their results to the UI thread with runOnUiThread before touching the
 * view. When the log is missing or too short, or the request fails, the text comes from fallback
 * instead, which is built from App.VERSION and App.VERSION_CODE. render turns the lines into one
 * emphasized version header followed by bullet lines.
 */
package com.meltavik.sim;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 更新日志：通过 Api.getVersionJson 获取版本信息，log 字段按行解析并美化版号与要点。
 */
public class ChangelogActivity extends BaseActivity {

    /** 版号行正则：v1.999d（构建 48） */
    private static final Pattern VER = Pattern.compile("^v(.+?)（(.+?)）$");

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Net.initSsl(this);
        setContentView(R.layout.activity_changelog);
        final TextView tv = findViewById(R.id.tvLog);
        tv.setText("正在加载更新日志…");
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        Api.getVersionJson(this, new Net.Cb() {
            public void ok(String resp) {
                String log = Net.get(resp, "log");
                // A trimmed log of two characters or fewer, such as "[]", is treated as empty and
                // falls back.
                if (log != null && log.trim().length() > 2) {
                    // The spans are built on the callback's thread, and only setText is posted to
                    // the UI thread.
                    final SpannableStringBuilder ssb = render(log);
                    runOnUiThread(new Runnable() { public void run() { tv.setText(ssb); } });
                } else {
                    // 日志为空 → 走内置日志
                    runOnUiThread(new Runnable() { public void run() { tv.setText(render(fallback())); } });
                }
            }
            public void err(String msg) {
                runOnUiThread(new Runnable() { public void run() { tv.setText(render(fallback())); } });
            }
        });
    }

    /**
     * 将 log 文本渲染为带样式的 SpannableStringBuilder：
     * 若首行为版号行（vX（日期）），用加粗+强调色+大字显示，其余要点用「•」前缀。
     */
    private static SpannableStringBuilder render(String log) {
        List<String> lines = UpdateHelper.parseLogLinesFull(log);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        boolean verShown = false;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            Matcher m = VER.matcher(line);
            // Only the first line can be styled as a version, and only before any bullet line,
            // because a bullet line also sets verShown. VER needs full-width parentheses, so ASCII ones
            // won't match.
            if (!verShown && m.matches()) {
                // 版号行：加粗 + 强调色 + 放大
                int start = ssb.length();
                // Group 1 is the text between the leading "v" and the full-width parenthesis, so
                // the "v" itself is dropped. For the fallback header, group 1 is App.VERSION and
                // group 2 is "构建 " plus the build code.
                ssb.append(m.group(1));
                ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(0xFF6D5EFC), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The true flag makes 22 a size in dip rather than in pixels.
                ssb.setSpan(new AbsoluteSizeSpan(22, true), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append("\n");
                // 日期行灰色
                int ds = ssb.length();
                ssb.append("日期 " + m.group(2));
                ssb.setSpan(new ForegroundColorSpan(0xFF999999), ds, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new AbsoluteSizeSpan(12, true), ds, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append("\n\n");
                verShown = true;
                continue;
            }
            // 要点行：去掉可能的「·/-/•」前缀，统一为 •
            String body = line;
            // Strips one leading marker character, so a line like "- foo" and one like "• foo"
            // both render as "• foo".
            if (body.startsWith("·") || body.startsWith("-") || body.startsWith("•")) {
                body = body.substring(1).trim();
            }
            int s1 = ssb.length();
            ssb.append("• ");
            // Colors only the bullet character, not the space after it.
            ssb.setSpan(new ForegroundColorSpan(0xFF2E8BFF), s1, s1 + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int s2 = ssb.length();
            ssb.append(body).append("\n");
            // The span stops before the trailing newline.
            ssb.setSpan(new ForegroundColorSpan(0xFF333333), s2, ssb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            verShown = true;
        }
        return ssb;
    }

    /** 日志为空或加载失败时的内置日志 */
    private static String fallback() {
        // The closing parenthesised note has no marker, so render still shows it as a bullet,
        // while the first line matches VER and becomes the header.
        return "v" + App.VERSION + "（构建 " + App.VERSION_CODE + "）\n\n"
            + "· 优化整体使用体验\n"
            + "· 修复若干稳定性问题\n\n"
            + "（云端更新日志暂时不可达，已显示内置摘要）";
    }
}

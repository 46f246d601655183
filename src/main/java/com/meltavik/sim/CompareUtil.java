/*
 * Builds and shows a plan comparison dialog for a list of plan keys. Each plan's field array comes
 * from FavStore, or from the caller's MetaFinder when FavStore has none; position 1 holds the
 * name, 2 the cover image and 3 to 6 the four compared metrics. One header row and one row per
 * metric go into a TableLayout inside a horizontal scroller. bestIndex picks the column to
 * highlight in each row, and the clear button empties the comparison through FavStore and then
 * runs afterClear.
 */
package com.meltavik.sim;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * 套餐对比弹窗。
 *
 * <p>弹出的水平表格第一列是指标名（月租/流量/通话/优惠期），其余每列是一个已选套餐：
 * 上方为套餐封面，下方为套餐名；每行最优值加粗高亮。
 *
 * <p>套餐字段优先取 FavStore 本地快照，取不到时经 {@link MetaFinder} 补全。</p>
 */
public class CompareUtil {

    /** 调用方适配器：按对比列表中的条目返回套餐字段，取不到返回 null。 */
    public interface MetaFinder {
        String[] find(String fullName);
    }

    /** 把已选的套餐做成水平对比表并弹出。finder 可为 null。 */
    public static void show(final Context ctx, final List<String> order,
                            final MetaFinder finder, final Runnable afterClear) {
        if (order == null || order.isEmpty()) {
            Toast.makeText(ctx, "还没有选择要对比的套餐", Toast.LENGTH_SHORT).show();
            return;
        }
        // These three arrays run in parallel and must stay the same length: each row name maps to
        // a field position and to whether a larger value wins. Monthly rent is the only row where
        // lower is better.
        final String[] rowNames = { "月租", "流量", "通话", "优惠期" };
        final int[] idxs = { 3, 4, 5, 6 };
        final boolean[] higherBetter = { false, true, true, true };

        final String[][] metas = new String[order.size()][];
        for (int i = 0; i < order.size(); i++) metas[i] = FavStore.getMeta(ctx, order.get(i));
        // 本地快照缺失时，用调用方提供的字段补全
        for (int i = 0; i < order.size(); i++) {
            if (metas[i] == null && finder != null) {
                String[] m = finder.find(order.get(i));
                if (m != null) metas[i] = m;
            }
        }

        // Scale factor used to turn dp sizes into pixels, e.g. 14 dp at density 3 gives 42 px of
        // padding.
        float d = ctx.getResources().getDisplayMetrics().density;
        int pad = (int) (14 * d);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        // The scroll view gets a single inner container holding the table, so wide comparisons
        // scroll sideways instead of squeezing the columns.
        HorizontalScrollView hscroll = new HorizontalScrollView(ctx);
        hscroll.setFillViewport(true);
        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.VERTICAL);
        hscroll.addView(inner);
        TableLayout table = new TableLayout(ctx);
        table.setStretchAllColumns(false);
        int colW = (int) (96 * d);

        // 第一行：角标 + 每个套餐的封面与名称（加粗，超长截断）
        TableRow headerRow = new TableRow(ctx);
        TextView corner = cell(ctx, "套餐", true, true);
        corner.setMinWidth((int) (52 * d));
        headerRow.addView(corner);
        for (int i = 0; i < order.size(); i++) {
            String imageUrl = (metas[i] != null && metas[i].length > 2) ? metas[i][2] : "";
            // With no name field the column shows "#" plus the key. Longer names keep their first
            // 12 characters plus an ellipsis, so a 15-character name shows 12 characters and "…".
            String full = (metas[i] != null && metas[i].length > 1) ? metas[i][1]
                    : ("#" + order.get(i));
            String shortName = full.length() > 12 ? full.substring(0, 12) + "…" : full;
            LinearLayout cellBox = new LinearLayout(ctx);
            cellBox.setOrientation(LinearLayout.VERTICAL);
            cellBox.setGravity(Gravity.CENTER_HORIZONTAL);
            cellBox.setPadding(6, 4, 6, 4);
            cellBox.setMinimumWidth(colW);
            ImageView img = new ImageView(ctx);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int imgSize = (int) (64 * d);
            LinearLayout.LayoutParams ilp =
                    new LinearLayout.LayoutParams(imgSize, imgSize);
            ilp.topMargin = (int) (2 * d);
            img.setLayoutParams(ilp);
            img.setBackgroundColor(0xFFF0F1F8);
            ImageLoader.load(img, imageUrl);
            cellBox.addView(img);
            TextView nameTv = new TextView(ctx);
            nameTv.setText(shortName);
            nameTv.setTextSize(11.5f);
            nameTv.setGravity(Gravity.CENTER);
            nameTv.setTextColor(0xFF1C1D29);
            nameTv.setTypeface(null, android.graphics.Typeface.BOLD);
            nameTv.setPadding(0, (int) (4 * d), 0, 0);
            cellBox.addView(nameTv);
            headerRow.addView(cellBox);
        }
        table.addView(headerRow);

        // 数据行：指标名加粗 + 各列值；最优值加粗高亮
        for (int r = 0; r < rowNames.length; r++) {
            int idx = idxs[r];
            // -1 means no column in this row had a positive value, so nothing is highlighted.
            int bestI = bestIndex(metas, idx, higherBetter[r]);
            TableRow row = new TableRow(ctx);
            row.addView(cell(ctx, rowNames[r], true, true));
            for (int i = 0; i < order.size(); i++) {
                // Short or missing arrays and empty values show as an em dash instead of a blank
                // cell.
                String v = (metas[i] != null && metas[i].length > idx) ? metas[i][idx] : "";
                if (v == null || v.length() == 0) v = "—";
                TextView t = cell(ctx, v, false, false);
                t.setMinWidth(colW);
                if (i == bestI) {
                    t.setTextColor(0xFF4B3FD1);
                    t.setTypeface(null, android.graphics.Typeface.BOLD);
                }
                row.addView(t);
            }
            table.addView(row);
        }

        inner.addView(table);
        root.addView(hscroll);

        TextView hint = new TextView(ctx);
        hint.setText("紫色加粗为该行最优值");
        hint.setTextSize(11.5f);
        hint.setTextColor(0xFF8B8EA3);
        hint.setPadding(0, (int) (8 * d), 0, 0);
        root.addView(hint);

        new AlertDialog.Builder(ctx)
                .setTitle("套餐对比")
                .setView(root)
                .setNegativeButton("清空对比", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FavStore.clearCmp(ctx);
                        if (afterClear != null) afterClear.run();
                    }
                })
                .setPositiveButton("关闭", null)
                .create().show();
    }

    /** 表格单元格：isHead 为左对齐浅色，否则居中深色；bold 控制加粗 */
    private static TextView cell(Context ctx, String s, boolean bold, boolean isHead) {
        TextView t = new TextView(ctx);
        t.setText(s == null ? "" : s);
        t.setTextSize(12.5f);
        t.setPadding(6, 8, 6, 8);
        t.setGravity(isHead ? Gravity.LEFT : Gravity.CENTER);
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setTextColor(isHead ? 0xFF5B5E72 : 0xFF1C1D29);
        return t;
    }

    /** 提取字符串中首段数字（含小数点），无则 0；用于套餐间数值比较 */
    private static double numOf(String s) {
        // Skips text before the first digit, then stops at the first non-digit or second dot:
        // "39.9元/月" gives 39.9, "1.2.3" gives 1.2. Text with no digits gives 0.
        if (s == null) return 0;
        StringBuilder sb = new StringBuilder();
        boolean dot = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
            else if (c == '.' && !dot && sb.length() > 0) { sb.append(c); dot = true; }
            else if (sb.length() > 0) break;
        }
        try { return Double.parseDouble(sb.toString()); } catch (Exception e) { return 0; }
    }

    /** 优惠期换算成月（同 OperatorZoneActivity.toMonths）：长期=240，N年→N*12，N个月→N */
    private static double months(String s) {
        // Terms containing "年" are treated as years: "2年" gives 24, "6个月" gives 6. Only the first
        // number counts, so "1年6个月" gives 12.
        if (s != null && s.contains("长期")) return 240;
        return s != null && s.contains("年") ? numOf(s) * 12 : numOf(s);
    }

    /** 某一字段数值最优的列下标（忽略非正数），无可比数据时返回 -1 */
    private static int bestIndex(String[][] metas, int idx, boolean higherBetter) {
        // Non-positive values are skipped, so dashes and unparseable text can never win. The
        // strict comparison keeps the earliest column on ties: rents 29, 19, 19 pick index 1.
        int best = -1;
        double bestV = 0;
        for (int i = 0; i < metas.length; i++) {
            if (metas[i] == null || metas[i].length <= idx) continue;
            // Field 6 is the offer period and is converted to months; every other field is
            // compared by its leading number.
            double v = idx == 6 ? months(metas[i][idx]) : numOf(metas[i][idx]);
            if (v <= 0) continue;
            if (best < 0 || (higherBetter ? v > bestV : v < bestV)) { best = i; bestV = v; }
        }
        return best;
    }
}

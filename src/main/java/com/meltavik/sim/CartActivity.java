/*
 * Shows the items stored by Cart as a list where rows can be ticked, and the bottom button either
 * checks out or deletes the ticked rows, depending on the editing flag. On every resume, items is
 * reloaded from storage and selected is pruned to match. Row positions serve as UI indices and
 * also as the storage index passed to Cart.removeAt and Cart.setQty, so items must stay in the
 * same order as the stored list. Quantity buttons write through to storage and patch the in-memory
 * row without a full reload. refreshTotal recomputes the total, the button label and the
 * select-all state after each change.
 */
package com.meltavik.sim;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 购物车：增删数量、勾选结算（点结算用选中第一个进下单页） */
public class CartActivity extends BaseActivity {

    private ListView list;
    private View emptyBox, barBottom;
    private TextView tvTotal, tvTitle, btnEdit;
    private ImageView ckAll;
    private Button btnCheckout;
    private CartAdapter adapter;
    /**
     * Mirrors Cart.getAll in stored order; a position here is also the index used for storage
     * writes, so it is refilled from storage after any removal.
     */
    private final List<HashMap<String, String>> items = new ArrayList<>();
    /**
     * Holds row positions, not product ids, so after rows are removed a stored position may point
     * at a different product; deleteSelected clears it for that reason.
     */
    private final Set<Integer> selected = new HashSet<>();
    /**
     * When true, the bottom button deletes instead of checking out, and the price total is hidden.
     */
    private boolean editing = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        setupNav(R.id.tabCart);

        list = findViewById(R.id.listCart);
        emptyBox = findViewById(R.id.emptyBox);
        barBottom = findViewById(R.id.barBottom);
        tvTotal = findViewById(R.id.tvTotal);
        tvTitle = findViewById(R.id.tvTitle);
        ckAll = findViewById(R.id.ckAll);
        // 顶部加返回键
        ViewGroup bar = (ViewGroup) tvTitle.getParent();
        // Builds a back arrow in code and inserts it at child index 0 of the title's parent so it
        // sits before the title.
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_back);
        back.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        // Converts 10dp to pixels for padding; for example, a density of 3.0 gives 30px on each
        // side.
        int p = (int) (10 * getResources().getDisplayMetrics().density);
        back.setPadding(p, p, p, p);
        back.setContentDescription("返回");
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { switchTab(MainActivity.class); } });
        bar.addView(back, 0);
        adapter = new CartAdapter();
        list.setAdapter(adapter);

        btnEdit = findViewById(R.id.btnEdit);
        btnCheckout = findViewById(R.id.btnCheckout);
        findViewById(R.id.btnGoHome).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { switchTab(MainActivity.class); } });
        findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleEdit(); } });
        // One button serves both modes, and its label is set in refreshTotal to match the mode.
        findViewById(R.id.btnCheckout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editing) deleteSelected();
                else checkout();
            }
        });

        // 全选（底栏左上的圆勾）
        ckAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // If every row is already ticked, this clears the selection; otherwise it selects
                // 0 to size-1. With an empty cart both sizes are 0, so it simply clears.
                if (selected.size() == items.size()) selected.clear();
                else { selected.clear(); for (int i = 0; i < items.size(); i++) selected.add(i); }
                adapter.notifyDataSetChanged();
                refreshTotal();
            }
        });
    }

    /**
     * Reloading on each resume picks up cart changes made on other screens while this one was
     * paused.
     */
    @Override protected void onResume() { super.onResume(); updateCartBadge(); reload(); }

    private void reload() {
        items.clear();
        items.addAll(Cart.getAll(this));
        // 清理越界的选中项
        Set<Integer> keep = new HashSet<>();
        // Drops positions beyond the new list size; for example, {0, 2, 4} with 3 items left keeps
        // {0, 2}.
        for (Integer i : selected) if (i < items.size()) keep.add(i);
        selected.clear(); selected.addAll(keep);
        adapter.notifyDataSetChanged();
        boolean has = !items.isEmpty();
        list.setVisibility(has ? View.VISIBLE : View.GONE);
        emptyBox.setVisibility(has ? View.GONE : View.VISIBLE);
        barBottom.setVisibility(has ? View.VISIBLE : View.GONE);
        tvTitle.setText("购物车（" + items.size() + "）");
        btnEdit.setText(editing ? "完成" : "管理");
        tvTotal.setVisibility(editing ? View.GONE : View.VISIBLE);
        refreshTotal();
    }

    private void toggleEdit() {
        editing = !editing;
        // Leaving edit mode drops the ticks, so rows picked for deletion are not carried into
        // checkout; entering edit mode keeps the current ticks.
        if (!editing) selected.clear();
        reload();
    }

    /** 批量删除勾选项（管理模式"删除选中"） */
    private void deleteSelected() {
        if (selected.isEmpty()) { Toast.makeText(this, "请先勾选要删除的商品", Toast.LENGTH_SHORT).show(); return; }
        final int n = selected.size();
        new AlertDialog.Builder(this)
            .setTitle("删除商品")
            .setMessage("确定删除选中的 " + n + " 件商品吗？")
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // Works on a copy so the loop can shrink its own list while selected stays
                    // untouched until the end.
                    List<Integer> idx = new ArrayList<>(selected);
                    // 从大到小删，避免索引前移
                    while (!idx.isEmpty()) {
                        // Each pass removes the largest remaining index. For {1, 3}, 3 goes first
                        // and then 1, so index 1 still names the original row; removing 1 first
                        // would shift the original row 3 to index 2. Each Cart.removeAt rereads
                        // and rewrites the whole stored string.
                        int max = idx.get(0);
                        for (int i : idx) if (i > max) max = i;
                        Cart.removeAt(CartActivity.this, max);
                        idx.remove(Integer.valueOf(max));
                    }
                    // Positions are stale after removal, so the selection is cleared, edit mode
                    // ends and the list is rebuilt from storage.
                    selected.clear();
                    editing = false;
                    reload();
                    Toast.makeText(CartActivity.this, "已删除 " + n + " 件商品", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    private void refreshTotal() {
        double total = 0; int sel = 0;
        // Sums price times qty for ticked rows whose values both parse, and sel counts rows rather
        // than units. For example, price 29.9 with qty 2 plus a row with an empty price gives 59.8
        // and 1 item, because the empty price throws and is skipped.
        for (Integer i : selected) {
            if (i >= items.size()) continue;
            HashMap<String, String> it = items.get(i);
            try {
                double pr = Double.parseDouble(it.get("price"));
                int qq = Integer.parseInt(it.get("qty"));
                total += pr * qq; sel++;
            } catch (Exception e) { /* 无价格忽略 */ }
        }
        tvTotal.setText("合计 ¥" + trim(total) + "   共 " + sel + " 件");
        // Set here, after reload's pruning and after every tick, so the count is the current one.
        btnCheckout.setText(editing ? "删除选中（" + selected.size() + "）" : "去结算");
        // The select-all circle is on only when every row is ticked and the cart is not empty.
        ckAll.setBackgroundResource(selected.size() == items.size() && !items.isEmpty() ? R.drawable.bg_checkbox_on : R.drawable.bg_checkbox_off);
    }

    /**
     * Whole amounts print without decimals, such as 10.0 as "10"; others round to two places, such
     * as 3.456 as "3.46".
     */
    private static String trim(double v) { if (v == Math.floor(v)) return String.valueOf((long) v); return String.valueOf(Math.round(v * 100) / 100.0); }

    private void checkout() {
        if (selected.isEmpty()) { Toast.makeText(this, "请先勾选要结算的套餐", Toast.LENGTH_SHORT).show(); return; }
        // 取第一个选中项进入下单页
        int firstIdx = selected.iterator().next();
        HashMap<String, String> item = items.get(firstIdx);
        Intent i = new Intent(this, SubmitActivity.class);
        i.putExtra("product_id", item.get("product_id"));
        i.putExtra("product_name", item.get("product_name"));
        i.putExtra("price", item.get("price"));
        i.putExtra("qty", item.get("qty"));
        startActivity(i);
    }

    private class CartAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int p) { return items.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(final int position, View view, ViewGroup parent) {
            // Recycled views are rebound in full, including every listener, because a reused view
            // may have belonged to another row.
            if (view == null) view = getLayoutInflater().inflate(R.layout.item_cart, parent, false);
            final HashMap<String, String> it = items.get(position);
            TextView name = view.findViewById(R.id.name);
            TextView spec = view.findViewById(R.id.spec);
            TextView price = view.findViewById(R.id.price);
            final TextView qty = view.findViewById(R.id.qty);
            final ImageView ck = view.findViewById(R.id.ckSelect);
            ImageView img = view.findViewById(R.id.img);
            View btnMinus = view.findViewById(R.id.btnMinus);
            View btnPlus = view.findViewById(R.id.btnPlus);
            name.setText(it.get("product_name"));
            spec.setText("官方正品 · 全国通用");
            String p = it.get("price");
            price.setText((p != null && !p.isEmpty()) ? "¥" + p : "以详情为准");
            qty.setText(it.get("qty"));
            ck.setBackgroundResource(selected.contains(position) ? R.drawable.bg_checkbox_on : R.drawable.bg_checkbox_off);
            // 非 http 图片地址时显示默认 logo
            String img_url = it.get("product_image");
            img.setTag(img_url);
            // Clears the bitmap before loading so a recycled row does not keep showing the
            // previous row's image; any URL not starting with "http" gets the logo.
            img.setImageBitmap(null);
            if (img_url != null && img_url.startsWith("http")) {
                ImageLoader.load(img, img_url);
            } else {
                img.setImageResource(R.drawable.logo);
            }
            ck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Toggles this position and redraws only this row's checkbox; refreshTotal
                    // then updates the total, the button label and select-all.
                    if (selected.contains(position)) selected.remove(position); else selected.add(position);
                    ck.setBackgroundResource(selected.contains(position) ? R.drawable.bg_checkbox_on : R.drawable.bg_checkbox_off);
                    refreshTotal();
                }
            });
            btnMinus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Quantity never drops below 1; an unparseable qty reads as 1, so minus does
                    // nothing on such a row.
                    int q = qtyOf(it) - 1; if (q < 1) return;
                    // Writes to storage by position, then patches the in-memory map and text
                    // directly instead of reloading the list.
                    Cart.setQty(CartActivity.this, position, q); it.put("qty", String.valueOf(q)); qty.setText(String.valueOf(q)); refreshTotal();
                }
            });
            btnPlus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Plus has no upper bound.
                    int q = qtyOf(it) + 1;
                    Cart.setQty(CartActivity.this, position, q); it.put("qty", String.valueOf(q)); qty.setText(String.valueOf(q)); refreshTotal();
                }
            });
            return view;
        }
    }
    private static int qtyOf(HashMap<String, String> it) { try { return Integer.parseInt(it.get("qty")); } catch (Exception e) { return 1; } }
}

/*
 * Base for the app's screens: it hides the system bars on create, carries tap coordinates
 * ("tapX"/"tapY" extras) from screen to screen, and wires a four-tab bottom bar. setupNav must run
 * after the layout is set, since it looks tabs up by id. It tints the active tab, makes each tab
 * call switchTab and refreshes the cart badge from Cart.count.
 */
package com.meltavik.sim;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BaseActivity extends Activity {
    /**
     * -1 means no coordinates arrived with the launching intent.
     */
    protected int mTapX = -1, mTapY = -1;
    // 隐藏状态栏（沉浸式）
    protected void hideSystemUI() {
        // API 19+ uses sticky immersive flags that hide the navigation bar too; older devices only
        // get the fullscreen window flag.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUI();
        Bundle e = getIntent().getExtras();
        // A missing key yields -1 for that coordinate.
        if (e != null) { mTapX = e.getInt("tapX", -1); mTapY = e.getInt("tapY", -1); }
    }
    protected void go(Class<?> c, Bundle b) {
        Intent it = new Intent(this, c);
        if (b != null) it.putExtras(b);
        // Coordinates are forwarded only when a bundle is given without its own tapX; go(c, null)
        // forwards none.
        if (b != null && !b.containsKey("tapX")) {
            if (mTapX >= 0) { it.putExtra("tapX", mTapX); it.putExtra("tapY", mTapY); }
        }
        startActivity(it);
        // 即时切换，无页面动画
        overridePendingTransition(0, 0);
    }
    protected void back() { finish(); }

    protected void setupNav(int activeTabId) {
        // The two arrays pair up by index, so a tab id and its activity must sit at the same
        // position.
        int[] tabIds = {R.id.tabHome, R.id.tabOrder, R.id.tabCart, R.id.tabSettings};
        Class<?>[] tabCls = {MainActivity.class, OrderQueryActivity.class, CartActivity.class, SettingsActivity.class};
        for (int i = 0; i < tabIds.length; i++) {
            final Class<?> target = tabCls[i];
            View v = findViewById(tabIds[i]);
            // Layouts without a given tab simply skip it.
            if (v == null) continue;
            setTabActive(v, tabIds[i] == activeTabId);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View vv) { switchTab(target); }
            });
        }
        updateCartBadge();
    }
    // 设置tabbar选中态：当前tab图标变品牌色、文字变品牌色
    private void setTabActive(View tabView, boolean active) {
        // If several image or text children exist, the last one found wins; inside a
        // RelativeLayout only its direct LinearLayout children are searched.
        ImageView iv = null;
        TextView tv = null;
        if (tabView instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) tabView;
            for (int i = 0; i < ll.getChildCount(); i++) {
                View child = ll.getChildAt(i);
                if (child instanceof ImageView) iv = (ImageView) child;
                else if (child instanceof TextView) tv = (TextView) child;
            }
        } else if (tabView instanceof RelativeLayout) {
            // RelativeLayout：在内部 LinearLayout 里找图标和文字
            RelativeLayout rl = (RelativeLayout) tabView;
            for (int i = 0; i < rl.getChildCount(); i++) {
                View child = rl.getChildAt(i);
                if (child instanceof LinearLayout) {
                    LinearLayout ll = (LinearLayout) child;
                    for (int j = 0; j < ll.getChildCount(); j++) {
                        View gc = ll.getChildAt(j);
                        if (gc instanceof ImageView) iv = (ImageView) gc;
                        else if (gc instanceof TextView) tv = (TextView) gc;
                    }
                }
            }
        }
        // Inactive icons use ink3 but inactive text uses ink2; the brand color marks both when
        // active.
        if (iv != null) iv.setColorFilter(active ? getResources().getColor(R.color.brand) : getResources().getColor(R.color.ink3), PorterDuff.Mode.SRC_IN);
        if (tv != null) tv.setTextColor(active ? getResources().getColor(R.color.brand) : getResources().getColor(R.color.ink2));
    }
    protected void switchTab(Class<?> target) {
        // Tapping the tab of the current screen does nothing.
        if (this.getClass().equals(target)) return;
        Intent it = new Intent(this, target);
        // 已存在的目标页直接移到前台，不重复创建
        it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(it);
        // 无切换动画
        overridePendingTransition(0, 0);
        // 不 finish，保留当前页
    }

    protected void updateCartBadge() {
        View badge = findViewById(R.id.cartBadge);
        if (badge == null) return;
        // A count above zero shows the number; zero or less hides the badge. The cast requires
        // cartBadge to be a TextView.
        int c = Cart.count(this);
        if (c > 0) {
            TextView tv = (TextView) badge;
            tv.setText(String.valueOf(c));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * Defers straight to the framework's finish.
     */
    @Override public void finish() {
        super.finish();
    }
}

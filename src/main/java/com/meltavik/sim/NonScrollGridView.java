package com.meltavik.sim;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** 放在 ScrollView 里的网格：高度按全部内容展开，整页一起滚动 */
public class NonScrollGridView extends GridView {
    public NonScrollGridView(Context c, AttributeSet a) { super(c, a); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}

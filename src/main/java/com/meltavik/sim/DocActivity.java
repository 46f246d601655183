package com.meltavik.sim;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 协议 / 帮助文档：按 Api.candidateBases 顺序读 <base>/<doc>，第一个答复的为准；
 * 文档为 {"title": …, "sections": [{"title": …, "body": …}]}。
 */
public class DocActivity extends BaseActivity {
    private LinearLayout docList;
    private String doc;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Net.initSsl(this);
        setContentView(R.layout.activity_doc);
        doc = getIntent().getStringExtra("doc");
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.tvTitle)).setText(title != null ? title : "文档");
        docList = findViewById(R.id.docList);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        load();
    }

    private void load() {
        docList.removeAllViews();
        addText("正在加载…", 14, false, R.color.text_sub);
        fetch(Api.candidateBases(this), 0);
    }

    private void fetch(final String[] bases, final int idx) {
        if (idx >= bases.length) { showError(); return; }
        Net.getJson(bases[idx] + "/" + doc, new Net.Cb() {
            public void ok(String body) { render(body); }
            public void err(String msg) { fetch(bases, idx + 1); }
        });
    }

    private void render(String body) {
        docList.removeAllViews();
        String t = Net.get(body, "title");
        if (t != null) addText(t, 18, true, R.color.text_main);
        for (String s : Net.splitArray(Net.get(body, "sections"))) {
            String h = Net.get(s, "title");
            if (h != null && !h.isEmpty()) addText(h, 15, true, R.color.text_main);
            String b = Net.get(s, "body");
            if (b != null) addText(b, 14, false, R.color.ink2);
        }
    }

    private void showError() {
        docList.removeAllViews();
        addText("文档暂时打不开，请检查网络后重试", 14, false, R.color.text_sub);
        TextView retry = addText("重试", 15, true, R.color.brand);
        retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { load(); }
        });
    }

    private TextView addText(String text, int sp, boolean bold, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(getResources().getColor(color));
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        int p = Math.round(8 * getResources().getDisplayMetrics().density);
        tv.setPadding(0, p, 0, 0);
        docList.addView(tv);
        return tv;
    }
}

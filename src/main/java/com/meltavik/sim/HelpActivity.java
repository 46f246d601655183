package com.meltavik.sim;

import android.os.Bundle;

/** 帮助中心：即 help.json 文档页 */
public class HelpActivity extends DocActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("doc", "help.json").putExtra("title", "帮助中心");
        super.onCreate(savedInstanceState);
    }
}

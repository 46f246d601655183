/*
 * Customer-contact hub with four cards. Two open external pages inside the app through open, and
 * two start the in-app help and order-query screens. The back button just finishes the activity.
 */
package com.meltavik.sim;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 联系客服。
 *
 * <p>入口：服务商客服（外链）/ 本站帮助中心（HelpActivity）/ 技术团队（外链）/ 订单查询（OrderQueryActivity）。
 */
public class ContactServiceActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so network setup is in place before any card can be
        // tapped.
        Net.initSsl(this);
        setContentView(R.layout.activity_contact);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        findViewById(R.id.cardVendor).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppLog.step("Service", "打开服务商客服",
                        "外链服务商客服（ServiceHelper.HELP）");
                open("https://kefu.example/#/pages/customer_service/index?code=user-group&agent_id=YOUR_AGENT_ID&mode=bottom",
                        "服务商客服");
            }
        });
        findViewById(R.id.cardHelp).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppLog.step("Service", "打开本站帮助中心",
                        "进入自建帮助中心");
                startActivity(new Intent(ContactServiceActivity.this, HelpActivity.class));
            }
        });
        findViewById(R.id.cardTech).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                open("https://support.example", "技术团队");
            }
        });
        findViewById(R.id.cardOrder).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AppLog.step("Service", "打开订单查询", "进入原生订单查询页");
                startActivity(new Intent(ContactServiceActivity.this, OrderQueryActivity.class));
            }
        });
    }

    /** 外链交给内置 WebActivity 打开，不经外部浏览器 */
    private void open(String url, String title) {
        // A null or empty address is ignored without feedback. Otherwise the page is opened in
        // WebActivity, with the address and title passed under the keys "url" and "title".
        if (url == null || url.isEmpty()) return;
        Intent i = new Intent(this, WebActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        startActivity(i);
    }
}

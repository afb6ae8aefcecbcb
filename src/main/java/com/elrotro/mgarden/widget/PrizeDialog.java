/*
 * Dialog whose whole content is a WebView loading the URL from the PrizeBean; a click on the page
 * dismisses it.
 */
package com.elrotro.mgarden.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.elrotro.mgarden.bean.PrizeBean;

/**
 * 支付后的奖品弹窗：显示奖品页面，点击关闭
 */
public class PrizeDialog extends Dialog {
    private final WebView webView;

    public PrizeDialog(Activity activity, PrizeBean prizeBean) {
        super(activity);
        webView = new WebView(activity);
        webView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The URL is read once, at construction, so a later change to the bean does not reload the
        // page.
        webView.loadUrl(prizeBean.getUrl());
        setContentView(webView);
    }
}

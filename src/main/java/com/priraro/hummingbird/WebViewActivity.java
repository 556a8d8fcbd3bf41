package com.priraro.hummingbird;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.base.BaseActivity2;

import com.priraro.hummingbird.customui.CustomTextView;

/**
 * Shows the page named by the "URL" extra: the legal pages (BaseActivity2.openLegalPage) and
 * links opened from adverts (LinkWebViewClient). The header with "headerTitle" and the close
 * button is shown only when "webViewSetting" is true.
 */
public class WebViewActivity extends BaseActivity2 {
    private WebView webView;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_faq);
        this.webView = (WebView) findViewById(R.id.faqactivity_webview);
        this.progressBar = findViewById(R.id.faqactivity_progressbar);
        ((CustomTextView) findViewById(R.id.languageSetting_tv_language)).setText(getIntent().getStringExtra("headerTitle"));
        if (!getIntent().getBooleanExtra("webViewSetting", false)) {
            findViewById(R.id.faqactivity_header).setVisibility(View.GONE);
        }
        findViewById(R.id.faqactivity_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Links inside the page stay in this WebView; the progress view goes once a page is loaded.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        this.webView.getSettings().setJavaScriptEnabled(true);
        // A missing extra (a language index outside 0-2) leaves the page blank.
        if (getIntent().getStringExtra("URL") != null) {
            this.webView.loadUrl(getIntent().getStringExtra("URL"));
        }
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) this.webView.getParent()).removeView(this.webView);
        this.webView.destroy();
        super.onDestroy();
    }
}

/*
 * Shows a web page in a WebView, with an optional header holding a title and a close button that
 * goes back through the host activity. The arguments must carry the page address under "URL" and
 * the header flag under "webViewSetting". An optional "fromFAQFragment" flag picks the FAQ or
 * terms title. The WebView is detached and destroyed when the view is torn down.
 */
package app.article;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomTextView;

public class WebPageFragment extends Fragment {

    /**
     * Hidden when a page finishes loading.
     */
    private View progressBar;
    private Context context;
    private WebView webView;
    private ImageView closeButton;
    private boolean showHeader;
    private RelativeLayout headerLayout;
    private CustomTextView titleText;

    private class PageWebViewClient extends WebViewClient {
        /**
         * Runs for each finished load, including pages reached through links.
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
        }

        // keeps navigation inside this WebView
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String webAddress) {
            // Returning true after loading the address here stops the WebView's default handling
            // of the link.
            webView.loadUrl(webAddress);
            return true;
        }
    }

    private void initViews(View view) {
        webView = view.findViewById(R.id.faqactivity_webview);
        progressBar = view.findViewById(R.id.faqactivity_progressbar);
        closeButton = view.findViewById(R.id.faqactivity_iv_close);
        headerLayout = view.findViewById(R.id.faqactivity_header);
        titleText = view.findViewById(R.id.languageSetting_tv_language);
        webView.setWebViewClient(new PageWebViewClient());
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled, and overview mode with a wide viewport fits the page to the
        // screen width. Built-in zoom controls allow zooming.
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        settings.setBuiltInZoomControls(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) context).handleBackNavigation();
            }
        });
        // Loading is posted to the WebView's queue, so it runs after onCreateView returns.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(getArguments().getString("URL"));
            }
        });
        // Arguments must be present here. A missing key yields false, which hides the header.
        showHeader = getArguments().getBoolean("webViewSetting");

        // true gives the FAQ title and false gives the terms title. Without the key, the layout's
        // own title text stays.
        if (getArguments() != null && getArguments().containsKey("fromFAQFragment")) {
            if (getArguments().getBoolean("fromFAQFragment")) {
                titleText.setText(TEBApplication.getInstance().getString(R.string.setting_faq));
            } else {
                titleText.setText(TEBApplication.getInstance().getString(R.string.setting_terms));
            }
        }

        if (!showHeader) {
            headerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.activity_webview_faq, viewGroup, false);
        initViews(inflate);
        return inflate;
    }

    @Override
    public void onDestroyView() {
        // The WebView is removed from its parent before it is destroyed. Nulling the field makes
        // onDestroy skip a second teardown.
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }
}

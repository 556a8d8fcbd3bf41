/*
 * Routes each link the WebView is about to follow according to its URL prefix. Links starting with
 * "internal-" open in a separate WebViewActivity, or in an outside app when they contain ".pdf".
 * Links starting with "external-" go to whatever app handles ACTION_VIEW. The exact base URL is
 * left for the WebView to load, and any other URL is loaded into the same view explicitly. Both
 * shouldOverrideUrlLoading overloads funnel into handleUrl, and every handled link and finished
 * page is reported to the NavigationListener.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.WebViewActivity;

public class LinkWebViewClient extends WebViewClient {

    private final String originUrl;

    private String baseUrl;
    private boolean injectScript;
    private NavigationListener navigationListener;

    public LinkWebViewClient(String baseUrl, String originUrl, boolean injectScript) {
        this.baseUrl = baseUrl;
        this.originUrl = originUrl;
        this.injectScript = injectScript;
    }

    /**
     * Returns true when this client took over the navigation and false only for the base URL.
     * Every true branch calls the listener without a check, so setNavigationListener must run
     * before any non-base link is clicked.
     */
    private boolean handleUrl(String url, WebView view) {
        if (url.startsWith("internal-")) {
            // For example, "internal-doc.pdf" becomes "doc.pdf". The prefix holds no regex
            // metacharacters, and startsWith has already matched it, so the first match is the
            // leading prefix.
            String cleaned = url.replaceFirst("internal-", "");
            // A match anywhere in the URL counts, so a URL such as "doc.pdf?page=2" also goes
            // outside the app.
            if (cleaned.contains(".pdf")) {
                openExternal(cleaned);
            } else {
                openInWebViewActivity(cleaned);
            }
            navigationListener.onUrlHandled();
            return true;
        } else if (url.startsWith("external-")) {
            openExternal(url.replaceFirst("external-", ""));
            navigationListener.onUrlHandled();
            return true;
        } else if (url.equals(baseUrl)) {
            return false;
        } else {
            // Loading the URL ourselves and returning true keeps the page in this view while still
            // notifying the listener.
            loadInView(view, url);
            navigationListener.onUrlHandled();
            return true;
        }
    }

    private void openExternal(String link) {
        Intent gotoURL = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        gotoURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            TEBApplication.getInstance().getApplicationContext().startActivity(gotoURL);
        } catch (ActivityNotFoundException e) {
            // No installed app can handle this link; leave the current page as it is.
        }
    }

    private void loadInView(WebView view, String link) {
        view.loadUrl(link);
    }

    private void openInWebViewActivity(String link) {
        Intent webActivity = new Intent(TEBApplication.getInstance().getApplicationContext(), WebViewActivity.class);
        webActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These extra keys must match what WebViewActivity reads.
        webActivity.putExtra("URL", link);
        webActivity.putExtra("webViewSetting", false);
        TEBApplication.getInstance().getApplicationContext().startActivity(webActivity);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setNavigationListener(NavigationListener listener) {
        this.navigationListener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (injectScript) {
            // This runs after every finished page while injectScript is true, so the page must
            // define ecoStart.
            view.loadUrl("javascript:ecoStart()");
        }
        if (navigationListener != null) {
            navigationListener.onPageLoaded();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(url, view);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(request.getUrl().toString(), view);
    }

    public interface NavigationListener {
        void onUrlHandled();

        void onPageLoaded();
    }
}

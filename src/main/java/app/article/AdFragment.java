/*
 * Displays an advert page from a local file in a WebView and reports how long it is viewed.
 * newInstance stores the base URL, issue and advert as arguments, and onCreateView configures the
 * WebView and reads the issue and advert back. Each onResume appends a language query to the URL,
 * points the link client at the result and loads it. Tracking starts when a loaded page is visible
 * or the fragment becomes visible: it calls the page's ecoStart function, stamps the start time
 * and schedules a time-spent event three seconds later. Pausing or becoming invisible reports the
 * elapsed time and cancels the pending event.
 */
package app.article;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;
import app.base.BaseActivity2;
import app.model.Advert;
import app.model.DateEntry;
import app.ui.LinkWebViewClient;
import app.ui.VideoChromeClient;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.VideoEnabledWebView;
import com.priraro.hummingbird.utils.AppPreferences;

public class AdFragment extends Fragment implements LinkWebViewClient.NavigationListener {
    private VideoEnabledWebView webView;
    private LinkWebViewClient advertClient;
    private VideoChromeClient chromeClient;
    private DateEntry issue;
    private Advert advert;
    private String advertUrl;
    private long trackingStartTime;
    private boolean trackingActive;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * trackingRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable trackingRunnable = new Runnable() {
        @Override
        public void run() {
            AnalyticsTracker.getInstance().trackAdvertTimeSpent(TEBApplication.getInstance().getApplicationContext(), advert);
        }
    };

    public AdFragment() {
    }

    public static AdFragment newInstance(String advertUrl, DateEntry issue, Advert advert) {
        AdFragment fragment = new AdFragment();
        Bundle args = new Bundle();
        args.putString(AppPreferences.advertisementUrlKey, advertUrl);
        args.putSerializable("ISSUE", issue);
        args.putSerializable("ADVERT", advert);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds advertUrl from the stored argument each time instead of appending to the previous
     * value, so repeated resumes never stack suffixes. Index 0 gives ?lang=en_GB, 1 gives
     * ?lang=zh_CN and any other index gives ?lang=zh_TW.
     */
    private void loadUrlForLanguage(int activeLangIndex) {
        String langSuffix = null;
        if (activeLangIndex == 0) {
            langSuffix = "?lang=" + "en_GB";
        } else if (activeLangIndex == 1) {
            langSuffix = "?lang=" + "zh_CN";
        } else {
            langSuffix = "?lang=" + "zh_TW";
        }
        this.advertUrl = getArguments().getString(AppPreferences.advertisementUrlKey) + langSuffix;
    }

    /**
     * Cycling the WebView through onPause and onResume while clearing trackingActive lets the next
     * page load or visibility change begin a new tracking period.
     */
    private void resetWebView() {
        webView.onPause();
        trackingActive = false;
        webView.onResume();
    }

    @Override
    public void onUrlHandled() {

    }

    @Override
    public void onPageLoaded() {
        // The trackingActive check keeps a second page load while visible from restarting the
        // timer and posting a second event.
        if (getUserVisibleHint() && !trackingActive) {
            AnalyticsTracker.getInstance().trackAdvertScreen(TEBApplication.getInstance().getApplicationContext(), advert);
            webView.loadUrl("javascript:ecoStart()");
            trackingActive = true;
            trackingStartTime = System.currentTimeMillis();
            handler.postDelayed(trackingRunnable, 3000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ad, container, false);
        webView = (VideoEnabledWebView) v.findViewById(R.id.video_enabled_web_view);
        View nonVideoLayout = v.findViewById(R.id.non_video_layout);
        ViewGroup videoLayout = (ViewGroup) v.findViewById(R.id.video_layout);
        chromeClient = new VideoChromeClient(nonVideoLayout, videoLayout);
        webView.setWebChromeClient(chromeClient);
        webView.setInitialScale(1);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollbarFadingEnabled(false);
        issue = (DateEntry) getArguments().getSerializable("ISSUE");
        advert = (Advert) getArguments().getSerializable("ADVERT");
        // The base URL given here is replaced in onResume once the language-specific path is
        // built.
        advertClient = new LinkWebViewClient("file://" + advertUrl, "Advert", false);
        advertClient.setNavigationListener(this);
        webView.setWebViewClient(advertClient);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Example: tracking that started at 10000 ms and paused at 11500 ms reports 1500 ms, and
        // because that is under the 3000 ms delay, the removeCallbacks below also drops the
        // pending time-spent event.
        if (this.trackingActive) {
            resetWebView();
            AnalyticsTracker.getInstance().trackAdvertViewTime(TEBApplication.getInstance().getApplicationContext(),advert,
                    System.currentTimeMillis()-trackingStartTime);
        }
        handler.removeCallbacks(trackingRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUrlForLanguage(BaseActivity2.getLanguageIndex());
        advertClient.setBaseUrl(advertUrl);
        webView.loadUrl("file://" + advertUrl);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The webView check skips calls that arrive before onCreateView has built the view.
        if (isVisibleToUser && webView != null) {
            webView.loadUrl("javascript:ecoStart()");
            trackingActive = true;
            trackingStartTime = System.currentTimeMillis();
            handler.postDelayed(trackingRunnable, 3000);
            AnalyticsTracker.getInstance().trackAdvertScreen(TEBApplication.getInstance().getApplicationContext(), advert);
        } else if(trackingActive) {
            resetWebView();
            AnalyticsTracker.getInstance().trackAdvertViewTimeRecord(TEBApplication.getInstance().getApplicationContext(), advert,
                    System.currentTimeMillis() - trackingStartTime);
            handler.removeCallbacks(trackingRunnable);
        }
    }
}

/*
 * Shows a locally stored advert page in a WebView that can play video, records analytics about it,
 * and lets the user close it. onAttach reads the advert path and Advert from the arguments, and
 * reports a close if the file is missing. onCreateView sets up the WebView and a swipe hint that
 * fades in and then out. The page loads from onResume or setUserVisibleHint(true), whichever fires
 * while the page is visible. onPageLoaded starts the view timer. Pausing or hiding the fragment
 * reports the elapsed time; the loadPending and viewing flags gate each step.
 */
package app.article;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.VideoEnabledWebView;
import com.priraro.hummingbird.utils.AppPreferences;

import app.analytics.AnalyticsTracker;
import app.model.Advert;
import app.ui.LinkWebViewClient;
import app.ui.VideoChromeClient;

import api.SubscriptionManager;

import java.io.File;

public class AdFragment2 extends Fragment implements Animation.AnimationListener, LinkWebViewClient.NavigationListener {

    private VideoEnabledWebView webView;
    private VideoChromeClient chromeClient;
    private String advertPath;
    private Advert advert;
    /**
     * Set when a load is issued and cleared by the next onPageLoaded, so each load gives at most
     * one screen event and no view time is reported while the page is still loading.
     */
    private boolean loadPending;
    private ImageView swipeIcon;
    private ImageView closeButton;
    /**
     * True from a load request until the next pause or hide; restartWebView clears it so the same
     * view is never reported twice.
     */
    private boolean viewing;
    private Animation fadeInAnimation;
    private Handler handler = new Handler();

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == fadeInAnimation) {
            // Only the fade-in triggers this: the hint stays fully shown for 2000 ms after fading
            // in, then hideSwipeTask fades it out.
            handler.postDelayed(hideSwipeTask, 2000);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Millisecond timestamp taken when the page finishes loading. For example, a page loaded at
     * 10000 and paused at 25000 reports 15000 ms.
     */
    private long viewStart;
    private Runnable hideSwipeTask = new Runnable() {
        @Override
        public void run() {
            swipeIcon.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_swipe));
            swipeIcon.setVisibility(View.GONE);
        }
    };
    /**
     * Posted 3000 ms after a page load and removed on pause or hide, so the time-spent event fires
     * only if the advert stays on screen at least three seconds.
     */
    private Runnable trackTask = new Runnable() {
        @Override
        public void run() {
            AnalyticsTracker.getInstance().trackAdvertTimeSpent(TEBApplication.getInstance().getApplicationContext(), advert);
        }
    };

    // ****************************************************
    // Callbacks
    // ****************************************************

    @Override
    public void onUrlHandled() {
        // Counts as an advert click whenever LinkWebViewClient reports that it handled a URL.
        AnalyticsTracker.getInstance().trackAdvertClick(TEBApplication.getInstance().getApplicationContext(), advert);


    }

    public interface AdCloseListener {
        void onAdClosed();
    }

    private AdCloseListener listener;

    public void setListener(AdCloseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            advertPath = getArguments().getString(AppPreferences.advertisementUrlKey);
            this.advert = (Advert) getArguments().getSerializable("ADVERT");
            // Strips any query string before checking the disk, e.g. "/ads/a.html?v=2" checks
            // "/ads/a.html"; the loaded URL still keeps the query.
            File advertFile = new File(advertPath.split("\\?")[0]);
            if (!advertFile.exists()) {
                // The close is only delivered if setListener was called before attach; otherwise
                // nothing happens here.
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View adView = inflater.inflate(R.layout.ad, container, false);

        webView = adView.findViewById(R.id.video_enabled_web_view);
        View landscapeLayout = adView.findViewById(R.id.non_video_layout);
        ViewGroup videoLayout = adView.findViewById(R.id.video_layout);
        swipeIcon = adView.findViewById(R.id.ad_iv_swipe);
        closeButton = adView.findViewById(R.id.ad_iv_close);
        closeButton.setVisibility(View.VISIBLE);

        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_swipe);
        fadeInAnimation.setAnimationListener(this);

        chromeClient = new VideoChromeClient(landscapeLayout, videoLayout);
        webView.setWebChromeClient(chromeClient);
        webView.setInitialScale(1);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        // Registering this fragment as navigation listener routes onUrlHandled and onPageLoaded
        // back here.
        LinkWebViewClient webClient = new LinkWebViewClient("file://" + advertPath, "Advert", true);
        webClient.setNavigationListener(this);
        webView.setWebViewClient(webClient);

        // Deferred with post so the hint animation starts after the view has been attached and
        // laid out.
        webView.post(new Runnable() {
            @Override
            public void run() {
                swipeIcon.setVisibility(View.VISIBLE);
                swipeIcon.startAnimation(fadeInAnimation);
            }

        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });

        return adView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending hint fade from touching swipeIcon after the fragment is gone; trackTask
        // is already removed in onPause.
        handler.removeCallbacks(hideSwipeTask);
    }

    /**
     * Cycles the WebView through onPause and onResume, and clears viewing so a later pause or hide
     * does not report the same view again.
     */
    private void restartWebView() {
        webView.onPause();
        viewing = false;
        webView.onResume();
    }

    @Override
    public void onPageLoaded() {
        if (loadPending) {
            AnalyticsTracker.getInstance().trackAdvertScreen(TEBApplication.getInstance().getApplicationContext(), advert);
            viewStart = System.currentTimeMillis();
            handler.postDelayed(trackTask, 3000);
            loadPending = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (viewing) {
            restartWebView();
            // View time is sent only once the page has loaded, since viewStart is set only then.
            if (!loadPending) {
                AnalyticsTracker.getInstance().trackAdvertViewTime(TEBApplication.getInstance().getApplicationContext(),
                        this.advert, System.currentTimeMillis() - viewStart);
            }
        }
        // Cancels the three-second time-spent event if the advert leaves the screen sooner.
        handler.removeCallbacks(trackTask);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the page the user can see loads here; other pages load when
        // setUserVisibleHint(true) arrives.
        if (this.getUserVisibleHint()) {
            // A missing file with no listener set still falls through to loading the URL.
            if (!new File(advertPath.split("\\?")[0]).exists() && listener != null) {
                listener.onAdClosed();
            } else {
                webView.loadUrl("file://" + advertPath);
                loadPending = true;
                viewing = true;
            }
            // Refreshes the subscription status when online and logged in; the
            // getSubscriptionManager result is not used.
            if (NetworkBootReceiver.isNetworkAvailable() && AppPreferences.getPreferences().getBoolean(
                    "user_logged", false)) {
                TEBApplication.getInstance().getSubscriptionManager();
                SubscriptionManager.fetchSubscriptionStatus(AppPreferences.getService().getString("client_id"),
                        AppPreferences.getService().getString("auth_token"),
                        AppPreferences.getService().getString("refresh_token"), false, true, null);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // webView is null before onCreateView; in that case onResume performs the load
            // instead.
            if (webView != null) {
                webView.loadUrl("file://" + advertPath);
                loadPending = true;
                viewing = true;
            }
        } else {
            if (viewing) {
                restartWebView();
                if (!loadPending) {
                    // Hiding the page reports through trackAdvertViewTimeRecord, while onPause
                    // uses trackAdvertViewTime.
                    AnalyticsTracker.getInstance().trackAdvertViewTimeRecord(TEBApplication.getInstance().getApplicationContext(),
                            this.advert, System.currentTimeMillis() - viewStart);
                }
                handler.removeCallbacks(trackTask);
            }
        }
    }
}

package com.priraro.hummingbird;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.article.LoginRegisterFragment;
import app.base.BaseActivity2;
import app.dialogs.ErrorDialog;
import app.toc.TabPagerAdapter;

import com.priraro.hummingbird.customui.CustomButton;
import com.priraro.hummingbird.utils.AppPreferences;

import me.relex.circleindicator.CircleIndicator;

/**
 * Onboarding pager opened by SplashActivity and LanguageSelectionActivity. Its last page,
 * IntroFreeIssueFragment, is the page form of FreeIssueActivity. Every way forward ends in
 * navigateToHome, which marks onboarding complete.
 */
public class TutorialActivity extends BaseActivity2 implements TabPagerAdapter.PagerListener {
    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private CircleIndicator indicator;
    private CustomButton skipButton;

    /**
     * Same exit as FreeIssueActivity.goToBaseActivity. sync only tells whether a login asked for
     * the free issue, which BaseActivity does not read.
     */
    public void navigateToHome(boolean sync) {
        Intent intent = new Intent(this, BaseActivity.class);
        intent.putExtra("firstLaunch", getIntent().getBooleanExtra("firstLaunch", false));
        // commit writes synchronously, so the flag is stored before the next activity starts.
        AppPreferences.getPreferences().edit().putBoolean("ONBOARDING_COMPLETE", true).commit();
        if (getIntent().hasExtra("deeplink") && getIntent().getStringArrayExtra("deeplink") != null) {
            intent.putExtra("deeplink", getIntent().getStringArrayExtra("deeplink"));
        }
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Sends the WeChat login request. Its result comes back to the receiver set up in onCreate.
     */
    public void completeIntro() {
        initWxApi();
        sendWechatLoginRequest();
    }

    /**
     * The free-issue page has its own skip button, so the pager's controls go away there.
     */
    public void hideIntroControls() {
        this.indicator.setVisibility(View.GONE);
        this.skipButton.setVisibility(View.GONE);
    }

    /**
     * The WeChat button of the free-issue page. Offline, an error dialog appears instead.
     */
    @Override
    public void onReset() {
        if (NetworkBootReceiver.isNetworkAvailable()) {
            completeIntro();
            return;
        }
        ErrorDialog.newInstance(getResources().getString(R.string.dialog_no_internet_msg)).show(getSupportFragmentManager(), "NoInternetConnectionDialog");
    }

    /**
     * The first page is ready: the controls are shown.
     */
    @Override
    public void onRefresh() {
        this.indicator.setVisibility(View.VISIBLE);
        this.skipButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        this.viewPager = (ViewPager) findViewById(R.id.tutorial_viewpager);
        this.indicator = (CircleIndicator) findViewById(R.id.tutorial_indicator);
        this.skipButton = (CustomButton) findViewById(R.id.tutorial_b_skip);
        // The listener is set before the pager builds its first page, which reports to it.
        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),
                getSupportFragmentManager().findFragmentByTag("LoginDialog") != null);
        this.pagerAdapter.setListener(this);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.indicator.setViewPager(this.viewPager);
        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToHome(false);
            }
        });
        // As in FreeIssueActivity, only logged-out users get WeChat setup and the result receiver.
        if (!AppPreferences.getPreferences().getBoolean("user_logged", false)) {
            initWxApi();
            this.wechatLoginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getBooleanExtra(LoginRegisterFragment.MODE_WECHAT_CANCELLING, false)) {
                        showToast(intent.getStringExtra(LoginRegisterFragment.KEY_ERROR_MESSAGE));
                    } else {
                        showToast(getString(R.string.loginRegister_login_success));
                        navigateToHome(intent.getBooleanExtra(LoginRegisterFragment.DOWNLOAD_FREE_ISSUE, false));
                    }
                }
            };
            registerLoginReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLoginReceiver();
        unregisterWxApi();
    }
}

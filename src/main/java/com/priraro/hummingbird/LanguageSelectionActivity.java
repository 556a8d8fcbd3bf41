/*
 * First onboarding step. The user picks English, Simplified or Traditional Chinese, the choice is
 * saved to shared preferences, and TutorialActivity replaces this screen. Meanwhile the English
 * and Chinese layouts cross-fade in an endless loop run by two animation listeners that start each
 * other, with currentPage tracking which layout is showing. The loop starts 200 ms after the first
 * onResume, and onCreate makes sure a Chinese type is stored, using 1 when none exists.
 */
package com.priraro.hummingbird;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.analytics.AnalyticsTracker;
import app.base.BaseActivity2;

import com.priraro.hummingbird.utils.AppPreferences;

public class LanguageSelectionActivity extends BaseActivity2 {
    private Button englishButton;
    private LinearLayout buttonsLayout;
    int[] chineseFonts;
    private RelativeLayout chineseLayout;
    /**
     * Which layout the cross-fade is on: 0 for the English layout, 1 for the Chinese layout.
     */
    private int currentPage;
    private RelativeLayout englishLayout;
    private ImageView logoView;
    private Button simplifiedButton;
    /**
     * Set in onCreate and cleared when the delayed animation start runs.
     */
    private boolean animationPending;
    SharedPreferences prefs;
    /**
     * Language code set by the buttons: 0 for English, 1 for Simplified, 2 for Traditional.
     */
    int selectedLanguage;
    private Button traditionalButton;

    private int getCurrentPage() {
        return this.currentPage;
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Saves the choice and moves on. The Chinese type stores the choice for 1 or 2 and falls back
     * to 1 for English, so it always holds a Chinese variant, while langKey stores the choice as
     * it is. For example, English saves Chinese type 1 and language 0, and Traditional saves 2 and
     * 2.
     */
    private void saveLanguageAndContinue() {
        if (this.selectedLanguage == 0) {
            SharedPreferences.Editor chineseTypeEditor = this.prefs.edit();
            chineseTypeEditor.putInt(AppPreferences.chineseTypeKey, 1);
            chineseTypeEditor.commit();
        } else {
            SharedPreferences.Editor chineseTypeEditor = this.prefs.edit();
            chineseTypeEditor.putInt(AppPreferences.chineseTypeKey, this.selectedLanguage);
            chineseTypeEditor.commit();
        }
        SharedPreferences.Editor languageEditor = this.prefs.edit();
        languageEditor.putInt(AppPreferences.langKey, this.selectedLanguage);
        // The tutorial-shown flag is committed together with the language.
        languageEditor.putBoolean(AppPreferences.tutorialShownKey, true);
        languageEditor.commit();
        // apptentiveNoteVersion is written only when it is missing, so an existing value, true or
        // false, is kept.
        if (!AppPreferences.getPreferences().contains("apptentiveNoteVersion")) {
            AppPreferences.getPreferences().edit().putBoolean("apptentiveNoteVersion", true).commit();
        }
        // ONBOARDING_COMPLETE is reset to false here; FreeIssueActivity's goToBaseActivity sets it
        // to true.
        AppPreferences.getPreferences().edit().putBoolean("ONBOARDING_COMPLETE", false).commit();
        // Forwards firstLaunch, defaulting to false, and deeplink only when it is a non-null
        // string array.
        Intent intent = new Intent(this, TutorialActivity.class);
        intent.putExtra("firstLaunch", getIntent().getBooleanExtra("firstLaunch", false));
        if (getIntent().hasExtra("deeplink") && getIntent().getStringArrayExtra("deeplink") != null) {
            intent.putExtra("deeplink", getIntent().getStringArrayExtra("deeplink"));
        }
        startActivity(intent);
        overridePendingTransition(17432576, 17432577);
        closeActivity();
    }

    /**
     * Builds both animations and their listeners, then starts the loop by fading out the English
     * layout. Because each listener starts the other animation, the cycle runs until the activity
     * stops it: English fades out, Chinese fades in, Chinese fades out, English fades in, and so
     * on.
     */
    private void playLanguageAnimation() {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_language_selection);
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_language_selection);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationRepeat(Animation animation) {
            }

            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationStart(Animation animation) {
            }

            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationEnd(Animation animation) {
                // After a fade-in the page does not change, and the same layout is faded out next;
                // setCurrentPage here writes the value it already has.
                if (LanguageSelectionActivity.this.getCurrentPage() == 0) {
                    LanguageSelectionActivity.this.setCurrentPage(0);
                    LanguageSelectionActivity.this.englishLayout.setAlpha(1.0f);
                    LanguageSelectionActivity.this.englishLayout.startAnimation(fadeOut);
                    return;
                }
                LanguageSelectionActivity.this.setCurrentPage(1);
                LanguageSelectionActivity.this.chineseLayout.setAlpha(1.0f);
                LanguageSelectionActivity.this.chineseLayout.startAnimation(fadeOut);
            }
        });
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationRepeat(Animation animation) {
            }

            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationStart(Animation animation) {
            }

            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationEnd(Animation animation) {
                // After a fade-out the page flips. From 0, English is hidden and Chinese is shown
                // and faded in, with page 1; from 1 the reverse happens, with page 0.
                if (LanguageSelectionActivity.this.getCurrentPage() == 0) {
                    LanguageSelectionActivity.this.setCurrentPage(1);
                    LanguageSelectionActivity.this.englishLayout.setAlpha(0.0f);
                    LanguageSelectionActivity.this.englishLayout.setVisibility(View.GONE);
                    LanguageSelectionActivity.this.chineseLayout.setAlpha(0.0f);
                    LanguageSelectionActivity.this.chineseLayout.setVisibility(View.VISIBLE);
                    LanguageSelectionActivity.this.chineseLayout.startAnimation(fadeIn);
                    return;
                }
                LanguageSelectionActivity.this.setCurrentPage(0);
                LanguageSelectionActivity.this.englishLayout.setAlpha(0.0f);
                LanguageSelectionActivity.this.englishLayout.setVisibility(View.VISIBLE);
                LanguageSelectionActivity.this.chineseLayout.setAlpha(0.0f);
                LanguageSelectionActivity.this.chineseLayout.setVisibility(View.GONE);
                LanguageSelectionActivity.this.englishLayout.startAnimation(fadeIn);
            }
        });
        this.englishLayout.setVisibility(View.VISIBLE);
        this.englishLayout.startAnimation(fadeOut);
    }

    private void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_language_selection);
        this.logoView = (ImageView) findViewById(R.id.languageSelection_iv_logo);
        this.simplifiedButton = (Button) findViewById(R.id.languageSelection_b_simplified);
        this.traditionalButton = (Button) findViewById(R.id.languageSelection_b_traditional);
        this.englishButton = (Button) findViewById(R.id.languageSelection_b_english);
        this.englishButton.setTypeface(TEBApplication.getInstance().getEconSansRegularSecondary());
        this.englishLayout = (RelativeLayout) findViewById(R.id.languageSelection_rl_english);
        this.chineseLayout = (RelativeLayout) findViewById(R.id.languageSelection_rl_chinese);
        this.buttonsLayout = (LinearLayout) findViewById(R.id.languageSelection_ll_buttons);
        this.chineseFonts = getResources().getIntArray(R.array.font_chinese);
        this.prefs = AppPreferences.getPreferences();
        // Stores Chinese type 1 on first run, so the read below always finds a value.
        if (!this.prefs.contains(AppPreferences.chineseTypeKey)) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putInt(AppPreferences.chineseTypeKey, 1);
            editor.commit();
        }
        // This is only a starting value; each button overwrites it before saving.
        this.selectedLanguage = this.prefs.getInt(AppPreferences.chineseTypeKey, 0);
        this.simplifiedButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                LanguageSelectionActivity.this.selectedLanguage = 1;
                LanguageSelectionActivity.this.saveLanguageAndContinue();
            }
        });
        this.traditionalButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                LanguageSelectionActivity.this.selectedLanguage = 2;
                LanguageSelectionActivity.this.saveLanguageAndContinue();
            }
        });
        this.englishButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                LanguageSelectionActivity.this.selectedLanguage = 0;
                LanguageSelectionActivity.this.saveLanguageAndContinue();
            }
        });
        // Starts on the English page, lets onResume start the animation and records step_1 for
        // analytics.
        this.currentPage = 0;
        this.animationPending = true;
        AnalyticsTracker.getInstance().trackNotebookScreen(TEBApplication.getInstance().getApplicationContext(), "step_1");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loop is posted on the English layout 200 ms later, and animationPending is cleared
        // only when that runnable runs.
        if (this.animationPending) {
            this.englishLayout.postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    LanguageSelectionActivity.this.playLanguageAnimation();
                    LanguageSelectionActivity.this.animationPending = false;
                }
            }, 200L);
        }
    }
}

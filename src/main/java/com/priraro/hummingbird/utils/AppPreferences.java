/*
 * Names the keys of the app's private "PREFS" shared-preferences file and offers helpers around
 * it. saveConfig copies a RemoteConfig's URLs, paywall settings and trial values into that file in
 * one editor batch, stripping newlines from each string first. resetUserActions writes through the
 * static service instead, so service must be assigned before it is called, or it throws
 * NullPointerException.
 */
package com.priraro.hummingbird.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.priraro.hummingbird.TEBApplication;
import app.model.RemoteConfig;

public class AppPreferences {
  /**
   * Shared editor used by resetUserActions; saveConfig and getPreferences bypass it and use
   * SharedPreferences directly.
   */
  public static PreferenceEditor service;
  public static String adUrlKey = "PREFS_AD_URL";
  public static String apiUrlKey = "API_URL";
  public static String shareArticleBaseUrlKey = "SHARE_ARTICLE_BASE_URL";
  public static String assetBaseUrlKey = "ASSET_BASE_URL";
  public static String sponsorUrlKey = "SPONSOR_URL";
  public static String adContentUrlKey = "PREFS_AD_CONTENT_URL";
  public static String serverUrlKey = "SERVER_URL";
  public static String paywallConfigOriginKey = "PAYWALL_CONFIGURATION_ORIGIN";
  public static String paywallConfigKey = "PAYWALL_CONFIGURATION";
  public static String paywallConfigLabelKey = "PAYWALL_CONFIGURATION_LABEL";
  public static String paywallConfigLastModifiedKey = "PAYWALL_CONFIG_LASTMODIFIED";
  public static String fontSizeKey = "FONT_SIZE";
  public static String nightModeKey = "NIGHTMODE";
  public static String syncTimeKey = "SYNCTIME_STRING";
  public static String langKey = "PREFS_LANG";
  public static String dualLangKey = "PREFS_DUAL_LANG";
  public static String chineseTypeKey = "PREFS_CHINESE_TYPE";
  public static String chineseCheckedKey = "PREFS_IS_CHINESE_CHECKED";
  public static String englishCheckedKey = "PREFS_IS_ENGLISH_CHECKED";
  public static String engChineseCheckedKey = "PREFS_IS_ENGCHINESE_CHECKED";
  public static String advertisementUrlKey = "advertisementURL";
  public static String tutorialShownKey = "TUTORIAL_SHOWN";
  public static String privacyPolicyShownKey = "PRIVACY_POLICY_SHOWN";
  public static String highlightStartedKey = "isHighlightStarted";
  public static String baiduCustomContentKey = "BAIDU_CUSTOM_CONTENT";


  /**
   * Writes an empty JSON object under each of the four user-action keys, clearing likes, unlikes,
   * bookmarks and unbookmarks together.
   */
  public static void resetUserActions() {
    service.putString("likes", "{}");
    service.putString("unlikes", "{}");
    service.putString("bookmarks", "{}");
    service.putString("unbookmarks", "{}");
  }

  /**
   * Removes real newline characters and also the two-character sequence backslash-n, then trims,
   * so "abc\\n " becomes "abc"; null is returned unchanged.
   */
  public static String trimNewlines(String value) {
    if (value != null) {
      value = value.replace("\n", "").replace("\\n", "").trim();
    }
    return value;
  }

  /**
   * Depends on TEBApplication.getInstance() already being set, which holds once the application
   * object exists.
   */
  public static SharedPreferences getPreferences() {
    return TEBApplication.getInstance().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
  }

  public static PreferenceEditor getService() {
    return service;
  }

  public static void saveConfig(RemoteConfig config) {
    SharedPreferences.Editor preferences = getPreferences().edit();
    preferences.putString(adUrlKey, (trimNewlines(config.getAdUrl())));
    preferences.putString(apiUrlKey, trimNewlines(config.getApiUrl()));
    preferences.putString(assetBaseUrlKey, trimNewlines(config.getAssetBaseUrl()));
    preferences.putString(sponsorUrlKey, trimNewlines(config.getSponsorLogoUrl()));

      String updatedUrl;
      // The trimmed paywall URL is kept twice: unchanged under the origin key, and after
      // AppUtils.buildSubscriptionUrl under paywallConfigKey, trimmed again.
      updatedUrl = AppUtils.buildSubscriptionUrl(trimNewlines(config.getPaywallConfigUrl()));

    preferences.putString(paywallConfigOriginKey, trimNewlines(config.getPaywallConfigUrl()));
    preferences.putString(paywallConfigKey, trimNewlines(updatedUrl));
    preferences.putString(paywallConfigLabelKey, trimNewlines(config.getPayWallConfigLabels()));

    Log.e("PAYWALL_CONFIG_URL", trimNewlines(config.getPayWallConfigLabels()));

    preferences.putBoolean("LAUNCH_PERIOD", config.isLaunchPeriod());
    preferences.putString("FREE_ISSUE", trimNewlines(config.getFreeIssue()));
    preferences.putString("FREE_TRIAL", trimNewlines(config.getFreeTrialMonths()));
    preferences.putString("FAQ_URL", trimNewlines(config.getFaqUrl()));
    preferences.putString(shareArticleBaseUrlKey, trimNewlines(config.getShareArticleBaseUrl()));
    // commit writes synchronously, so every value above is stored when saveConfig returns.
    preferences.commit();
  }
}

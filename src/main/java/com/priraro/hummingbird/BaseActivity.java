/*
 * Hosts the app's main screen: one fragment container holds a back stack of contents, article,
 * settings and other screens, and a second container holds an audio player fragment. onCreate
 * reads deep-link extras, builds the first screen through showTocFragment, creates the audio
 * fragment and hides its container, then subscribes to the application event bus, whose events can
 * trigger an advert and issue refresh. WeChat login and payment broadcasts only store their intent
 * and set a pending flag. onResume hands that intent to whichever fragment tops the back stack.
 * Most public notify and refresh methods look each back-stack entry's fragment up by the entry's
 * name and call a method chosen by the fragment's type, so entry names must equal fragment tags.
 */
package com.priraro.hummingbird;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.article.AdTocFragment;
import app.article.ArticleFragment;
import app.article.ArticleFragment2;
import app.article.ArticleParentFragment;
import app.article.AudioFragment;
import app.article.AudioIntroFragment;
import app.article.LanguageSettingFragment;
import app.article.MyArticlesFragment;
import app.article.MyArticlesParentFragment;
import app.article.LoginRegisterFragment;
import app.article.SettingsFragment;
import app.article.TocFragment;
import app.base.BaseActivity2;
import app.database.ContentStore;
import app.database.ProjectionMaps;
import app.dialogs.BaseSubscriptionDialog;
import app.dialogs.ChinaPaymentDialog;
import app.dialogs.LoginFragment;
import app.dialogs.PaymentErrorDialog;
import app.dialogs.RegistrationDialog;
import app.dialogs.SubscribeFragment;
import events.EventSubscription;
import app.model.AdSlot;
import app.model.Advert;
import app.model.Article;

import com.priraro.hummingbird.database.ECProvider;
import com.priraro.hummingbird.services.CheckAdvertsUpdatedService;
import com.priraro.hummingbird.services.UpdatingIssueService;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Fields such as wechatLoginReceiver, wechatPaymentReceiver and wxApi, and the register and
 * unregister helpers, are not declared in this class and come from the BaseActivity2 superclass
 * chain.
 */
public class BaseActivity extends BaseActivity2 {
    /**
     * Holds the intent from whichever WeChat receiver fired last. Login and payment handling both
     * read this one field and reset it to null once they have dispatched it.
     */
    private Intent pendingIntent;
    /**
     * Set by the login receiver and checked in onResume. handleWechatLoginResult resets it after
     * the pending intent has been handled.
     */
    public boolean wechatLoginPending = false;
    /**
     * Set by the payment receiver and checked in onResume. handleWechatPaymentResult resets it
     * after the pending intent has been handled.
     */
    private boolean wechatPaymentPending = false;
    /**
     * Created by the showAudioPlayerFor(null) call in onCreate and set to null in
     * releaseAppModules. Several methods use it without a null check, so they must run between
     * those two points.
     */
    private AudioFragment audioFragment;
    /**
     * The value 1 means the audio player has an article bound: showAudioPlayerFor sets it, and
     * back navigation and the language refreshes test for it. Any other value comes from
     * setPageState.
     */
    private int pageState;
    /**
     * The view that holds the audio fragment. It is toggled between VISIBLE and GONE, so it takes
     * no layout space while hidden.
     */
    private FrameLayout audioFragmentContainer;
    /**
     * Kept so that onDestroy can cancel the bus subscription. It stays null until subscribeEvents
     * runs at the end of onCreate.
     */
    private EventSubscription eventSubscription = null;

    /**
     * Register receiver for wechat payment callback
     */
    private void registerWechatPaymentReceiver() {
        // The null check means repeated onResume calls build and register the receiver only once
        // while the field stays set.
        if (wechatPaymentReceiver == null) {
            Timber.i("Register WechatPayment Reciever");
            // The receiver does no UI work. Handling waits for onResume, when the activity is in
            // the foreground and can change fragments.
            wechatPaymentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Timber.i("WechatPayment -> broadcast received");
                    pendingIntent = intent;
                    wechatPaymentPending = true;
                }
            };
            // Passes the new receiver to the superclass helper for registration. releaseAppModules
            // later undoes this through unregisterPaymentReceiver.
            registerPaymentReceiver();
        }
    }

    /**
     * Sends every event on the application bus to onSubscriptionEvent. The returned subscription
     * is stored for cancellation in onDestroy.
     */
    private void subscribeEvents() {
        eventSubscription = TEBApplication.getInstance().getEventBus().subscribe((Object event) -> onSubscriptionEvent(event));
    }

    /**
     * When the top screen is an AdTocFragment and a downloaded inside-cover advert is available,
     * pops that screen and builds a fresh one through showTocFragment, so the new advert is shown.
     * With no advert, or with any other screen on top, nothing changes.
     */
    private void popAdvertFragment(){
        if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The name of the top back-stack entry doubles as the fragment tag, because
            // showFragment and showTocFragment pass the same string to both.
            String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof AdTocFragment) {
                // The cursor only tells whether an advert is ready. queryAdvertCursor leaves it
                // open, so each path below closes it.
                Cursor cursor = queryAdvertCursor();
                if (cursor != null) {
                    // On API 26 and up, a fragment transaction committed after the state is saved
                    // throws IllegalStateException, so the refresh is skipped and only the cursor
                    // is closed.
                    if (Build.VERSION.SDK_INT >= 26 && getSupportFragmentManager().isStateSaved()) {
                        cursor.close();
                        return;
                    }

                    // popBackStack is asynchronous, so the old screen is still present when
                    // showTocFragment queues the add of the new one.
                    getSupportFragmentManager().popBackStack();
                    showTocFragment();
                    cursor.close();
                }
            }
        }
    }

    private void setAudioContainerVisible(boolean flag) {
        if (flag) {
            audioFragmentContainer.setVisibility(View.VISIBLE);
        } else {
            audioFragmentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Asks before leaving the app. "Yes" finishes the activity and "No" only dismisses the dialog.
     * The button labels are fixed strings, while the title and message come from resources.
     */
    private void showCloseAppDialog() {
        AlertDialog.Builder closeAppDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        closeAppDialog.setTitle(TEBApplication.getInstance().getResources().getString(R.string.app_name));
        closeAppDialog.setMessage(TEBApplication.getInstance().getString(R.string.dialog_close_app));
        closeAppDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alert = closeAppDialog.create();
        alert.show();
    }

    /**
     * Called only from onDestroy. Stops and disconnects the audio player, drops the reference and
     * unregisters both WeChat receivers.
     */
    private void releaseAppModules() {
        Timber.i("unregister Instances of app Module");
        if (audioFragment != null) {
            audioFragment.stopPlayback();
            audioFragment.disconnect();
            audioFragment = null;
        }
        unregisterLoginReceiver();
        unregisterPaymentReceiver();
    }

    /**
     * Runs on every onResume. While this preference key exists, onSubscriptionEvent ignores bus
     * events, so removing the key re-enables the advert and issue refresh.
     */
    private void clearSubscriptionType() {
        if (AppPreferences.getPreferences().contains("SubscriptionType"))
            AppPreferences.getPreferences().edit().remove("SubscriptionType").apply();
    }

    /**
     * The stale advert screen is popped first. The two background checks start only when
     * NetworkBootReceiver reports a network; without one, only the pop happens.
     */
    private void refreshAdvertsAndIssues(){
        popAdvertFragment();
        if (NetworkBootReceiver.isNetworkAvailable()) {
            CheckAdvertsUpdatedService.startCheck(TEBApplication.getInstance().getApplicationContext(), false);
            UpdatingIssueService.startIssueUpdate(TEBApplication.getInstance(), false, "", "");
        }
    }

    /**
     * Picks the current ad slot by the user_subscribed flag, then queries the advertisement
     * provider for that slot's row. For example, slot index 7 gives the selection
     * "advertisement_content_manifest._id=7". Returns the cursor still open and positioned on its
     * row only when both tests pass; otherwise it closes the cursor and returns null, and the
     * caller must close any returned cursor.
     */
    private Cursor queryAdvertCursor(){
        AdSlot selectedIA = ContentStore.getInstance().getAdcm(TEBApplication.getInstance().getContentResolver(), false, AppPreferences.getPreferences().getBoolean("user_subscribed", false));
        if (selectedIA != null) {
            Cursor cursor = TEBApplication.getInstance().getContentResolver().query(Uri.parse(ECProvider.ADVERTISEMENT_URI + File.separator + "inside_cover_ad"), ProjectionMaps.advertisementColumns(), "advertisement_content_manifest._id=" + selectedIA.getIndex(), null, null);
            // On a fresh cursor moveToNext moves to the first row, and it returns false when the
            // query matched nothing.
            if (cursor.moveToNext()) {
                int ad_downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("ad_downloaded"));
                // The advert must be marked downloaded and getEnabledFlags must be empty; if
                // either test fails the cursor is closed below.
                if (ad_downloaded == TEBApplication.AD_DOWNLOADED && TEBApplication.getInstance().getEnabledFlags().size() <= 0) {
                    return cursor;
                }
            }
            cursor.close();
        }

        return null;
    }

    /**
     * A null intent is ignored. A non-empty "deeplink" string array becomes the product IDs that
     * showTocFragment later reads. Without one, the forced-logout check runs instead.
     */
    private void handleDeeplink(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("deeplink") && intent.getStringArrayExtra("deeplink") != null && intent.getStringArrayExtra("deeplink").length > 0) {
                setProductIds(intent.getStringArrayExtra("deeplink"));

                // -1 is the value clearDeeplinkState writes, so the "issue" extra only sets the
                // permission flag while some other connection state is active.
                if (TEBApplication.getInstance().getConnectionState() != -1) {
                    if (intent.getBooleanExtra("issue", false))
                        setPermissionPending(true);
                    else
                        setPermissionPending(false);
                }
            }else {
                checkForcedLogout();
            }
        }
    }

    /**
     * The event's content is never read. Any event triggers a refresh unless the SubscriptionType
     * preference is present.
     */
    private void onSubscriptionEvent(Object event) throws Exception {
        if (AppPreferences.getPreferences().contains("SubscriptionType")){
            return;
        } else {
            refreshAdvertsAndIssues();
        }

    }

    /**
     * Builds the first screen. The prepared bundle carries advert data, ADCM_ID and the WeChat
     * error flag for an AdTocFragment. Connection state 2 ignores that bundle and opens a
     * deep-link target instead. Any other state adds the prepared AdTocFragment, and state 0 also
     * passes a notification article ID when one is present.
     */
    private void showTocFragment() {
        Fragment fragment = new AdTocFragment();
        Bundle bundle = new Bundle();

        // These are the same slot query and tests as queryAdvertCursor, but here the row's data is
        // copied into the bundle instead of returned.
        AdSlot adSlot = ContentStore.getInstance().getAdcm(TEBApplication.getInstance().getContentResolver(), false, AppPreferences.getPreferences().getBoolean("user_subscribed", false));
        if (adSlot != null) {
            Cursor cursor = TEBApplication.getInstance().getContentResolver().query(Uri.parse(ECProvider.ADVERTISEMENT_URI + File.separator + "inside_cover_ad"), ProjectionMaps.advertisementColumns(), "advertisement_content_manifest._id=" + adSlot.getIndex(), null, null);

            if (cursor.moveToNext()) {
                int ad_downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("ad_downloaded"));
                if (ad_downloaded == TEBApplication.AD_DOWNLOADED && TEBApplication.getInstance().getEnabledFlags().size() <= 0) {
                    bundle.putSerializable("ADVERT", Advert.fromCursor(cursor));
                    String advertUrl;
                    String lang = "";
                    // Language index 0 maps to en_GB, 1 maps to zh_CN, and any other value maps to
                    // zh_TW.
                    if(BaseActivity2.getLanguageIndex() == 0){
                        lang = "en_GB";
                    }else if(BaseActivity2.getLanguageIndex() == 1){
                        lang = "zh_CN";
                    }else{
                        lang = "zh_TW";
                    }
                    lang = "?lang="+lang;

                    // For example, an ad_local_path of /data/ad with index 1 gives
                    // /data/ad/index.html?lang=zh_CN, since File.separator is "/" on Android.
                    advertUrl =  cursor.getString(cursor.getColumnIndexOrThrow("ad_local_path")) + File.separator + "index.html" + lang;
                    bundle.putString(AppPreferences.advertisementUrlKey, advertUrl);
                }
            }

            cursor.close();
            // ADCM_ID is stored whenever a slot exists, even when the advert is not downloaded. -1
            // marks that no slot was found.
            bundle.putSerializable("ADCM_ID", adSlot.getIndex());

        } else {
            bundle.putSerializable("ADCM_ID", -1);
        }
        // SplashActivity passes the WeChat error as an extra; the home screen reads it as an argument.
        bundle.putBoolean("wechatErrorShown", getIntent().getBooleanExtra("wechatErrorShown", false));

        // In this branch the prepared fragment and bundle are unused. When the product IDs are
        // null or not 1 or 2 long, no screen is added at all.
        if (TEBApplication.getInstance().getConnectionState() == 2) {
            String productIds[] = getProductIds();
            Fragment toc = null;
            Bundle nbun = new Bundle();
            // With two IDs the second is an article ID. If that article is not found in the store,
            // a plain AdTocFragment with empty arguments is used instead.
            if (productIds != null && productIds.length == 2) {
                Article article = ContentStore.getInstance().getArticle(TEBApplication.getInstance().getContentResolver(), productIds[1], true);
                if (article != null) {
                    nbun.putSerializable("ARTICLE", article);
                    nbun.putBoolean("notification_flow", true);
                    toc = new ArticleFragment();
                } else {
                    toc = new AdTocFragment();
                }
                toc.setArguments(nbun);
            } else if (productIds != null && productIds.length == 1) {
                toc = new AdTocFragment();
                toc.setArguments(nbun);
            }
            // nbun holds exactly two entries only when the article was found (ARTICLE and
            // notification_flow), so the entry tag tells the article case from the empty contents
            // case.
            if (toc != null && nbun.size() == 2) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, toc, "RelatedArticleFragment").addToBackStack("RelatedArticleFragment").commit();
            } else if (toc != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, toc, "TocFragment").addToBackStack("TocFragment").commit();
            }
        } else {
            if (TEBApplication.getInstance().getConnectionState() == 0) {
                String products[] = getProductIds();
                // A third product ID, when present, is passed to the contents screen as the
                // article to open.
                if (products != null && products.length > 2)
                    bundle.putString("notification_article", getProductIds()[2]);
            }

            fragment.setArguments(bundle);
            // This is an add placed on the back stack, so on a fresh start it becomes entry 0.
            // handleBackNavigation casts entry 0 to AdTocFragment on that basis.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "TocFragment").addToBackStack("TocFragment").commit();
        }
    }

    /**
     * Walks the back stack from the bottom entry up. clearUserSession runs once for each
     * AdTocFragment entry found, which is once in the usual layout.
     */
    public void refreshFragments() {
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(i).getName();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment instanceof ArticleFragment) {
                ((ArticleFragment) fragment).scrollToTopAndHideSubscription();
            } else if (fragment instanceof SettingsFragment) {
                ((SettingsFragment) fragment).logout();
            } else if (fragment instanceof AdTocFragment) {
                clearUserSession();
            }
        }
    }

    /**
     * Applies the stored language setting, refreshes the audio player when an article is bound,
     * then updates every back-stack screen from the top down. Nested article pages are reached
     * only when their parent is added, while the contents screen's children are reached without
     * that check.
     */
    public void notifyFragmentsVisible(boolean refreshTabLayoutFlag) {
        applyLanguageSetting(refreshTabLayoutFlag);
        // The audioFragment is dereferenced here without a null check, so this needs onCreate to
        // have run and onDestroy not to have.
        if (getPageState() == 1) {
            audioFragment.refreshLanguage();
        }

        for (int i = getSupportFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(i).getName();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment instanceof ArticleFragment) {
                ((ArticleFragment) fragment).refreshLanguage();
            } else if (fragment instanceof SettingsFragment) {
                ((SettingsFragment) fragment).refreshTexts();
            } else if (fragment instanceof ArticleParentFragment) {
                if (fragment.isAdded()) {
                    for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                        if (child instanceof ArticleFragment2)
                            ((ArticleFragment2) child).applyLanguageChange();
                    }
                }
            } else if (fragment instanceof AdTocFragment) {
                for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                    if (child instanceof TocFragment) {
                        ((TocFragment) child).refreshHeaderAndBody();
                    }
                }
            }
        }
    }

    /**
     * Does the same as notifyFragmentsVisible, except that the language is first set from the
     * given position instead of the stored setting.
     */
    public void notifyFragmentsVisibleAt(int position) {
        setLanguage(position);
        if (getPageState() == 1) {
            audioFragment.refreshLanguage();
        }

        for (int i = getSupportFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(i).getName();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment instanceof ArticleFragment) {
                ((ArticleFragment) fragment).refreshLanguage();
            } else if (fragment instanceof SettingsFragment) {
                ((SettingsFragment) fragment).refreshTexts();
            } else if (fragment instanceof ArticleParentFragment) {
                if (fragment.isAdded()) {
                    for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                        if (child instanceof ArticleFragment2)
                            ((ArticleFragment2) child).applyLanguageChange();
                    }
                }
            } else if (fragment instanceof AdTocFragment) {
                for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                    if (child instanceof TocFragment) {
                        ((TocFragment) child).refreshHeaderAndBody();
                    }
                }
            }
        }
    }

    /**
     * Reapplies theme colours and night mode on article screens and refreshes settings texts.
     * Contents screens are not touched here.
     */
    public void notifyFragmentsResumed() {
        for (int i = getSupportFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(i).getName();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment instanceof ArticleFragment) {
                ((ArticleFragment) fragment).applyThemeColors();
            } else if (fragment instanceof SettingsFragment) {
                ((SettingsFragment) fragment).refreshTexts();
            } else if (fragment instanceof ArticleParentFragment) {
                if (fragment.isAdded()) {
                    for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                        if (child instanceof ArticleFragment2) {
                            ArticleFragment2 articlePageFragment = (ArticleFragment2) child;
                            articlePageFragment.applyNightMode(true);
                            articlePageFragment.updateRelatedTextColor();
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes replace=false, which showFragment turns into a replace transaction. It is placed on
     * the back stack under the tag "RelatedArticle".
     */
    public void showRelatedArticle(Bundle bundle) {
        ArticleParentFragment articleFragment = new ArticleParentFragment();
        articleFragment.setArguments(bundle);
        showFragment(articleFragment, false, "RelatedArticle", true);
    }

    /**
     * Needs audioFragment to exist, which holds between onCreate and onDestroy.
     */
    public void showAudioPlayer() {
        audioFragment.resumePlayback();
    }

    /**
     * Splits on the back-stack size. With more than one entry the top screen decides what to do.
     * With no entries it asks to close the app. With exactly one entry, a notification-opened
     * article is swapped for the contents screen; otherwise it asks to close the app.
     */
    public void handleBackNavigation() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof ArticleFragment) {
                // While the article's language screen is showing, nothing happens and the press is
                // consumed.
                if (((ArticleFragment) fragment).getLanguageScreenVisibility() != View.VISIBLE) {
                    List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
                    // When the topmost child is a SubscribeFragment, the whole article entry is
                    // popped; any other dialog child is only dismissed, and a non-dialog child or
                    // no child at all pops the entry.
                    if (fragments != null && fragments.size() > 0) {
                        Fragment dialog = fragments.get(fragments.size() - 1);
                        if (dialog instanceof DialogFragment) {
                            if (dialog instanceof SubscribeFragment) {
                                getSupportFragmentManager().popBackStack();
                            } else {
                                ((DialogFragment) dialog).dismiss();
                            }
                        } else {
                            getSupportFragmentManager().popBackStack();
                        }
                    } else {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            } else if (fragment instanceof AdTocFragment || fragment instanceof SettingsFragment) {
                // Entry 0 is read right after this pop, which is safe because popBackStack is
                // asynchronous and the count is above one, so the popped entry is never entry 0.
                // The cast assumes entry 0 is the AdTocFragment that showTocFragment added.
                getSupportFragmentManager().popBackStack();
                tag = getSupportFragmentManager().getBackStackEntryAt(0).getName();
                Fragment adFrag = getSupportFragmentManager().findFragmentByTag(tag);
                ((AdTocFragment) adFrag).refreshAdPage(false);
            } else if (fragment instanceof ArticleParentFragment) {
                // Only the page the user is looking at (user-visible hint set, language screen
                // hidden) reacts. If its topmost child is a payment, login or registration dialog,
                // that dialog is dismissed; otherwise the article entry is popped.
                for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                    if (child instanceof ArticleFragment2) {
                        if (child.getUserVisibleHint()) {
                            if (!((ArticleFragment2) child).isLanguageScreenVisible()) {
                                List<Fragment> fragments = child.getChildFragmentManager().getFragments();
                                if (fragments != null && fragments.size() > 0) {
                                    Fragment dialog = fragments.get(fragments.size() - 1);
                                    if (!(dialog instanceof ChinaPaymentDialog) && !(dialog instanceof LoginFragment) && !(dialog instanceof RegistrationDialog))
                                        getSupportFragmentManager().popBackStack();
                                    else
                                        ((DialogFragment) dialog).dismiss();
                                } else {
                                    getSupportFragmentManager().popBackStack();
                                }
                            }
                        }
                    }
                }
            } else if (fragment instanceof AudioIntroFragment) {
                // commit writes the onboarding flag synchronously before the intro screen is
                // popped.
                AppPreferences.getPreferences().edit().putBoolean("AudioOnBoardingDone", true).commit();
                getSupportFragmentManager().popBackStack();
            } else if (fragment != null && fragment instanceof LanguageSettingFragment) {
                ((LanguageSettingFragment) fragment).saveSettings();
                // The language choices are saved before the settings screen is popped.
                getSupportFragmentManager().popBackStack();
            } else if (fragment != null && fragment instanceof MyArticlesParentFragment) {
                getSupportFragmentManager().popBackStack();
            } else {
                getSupportFragmentManager().popBackStack();
            }

            // Re-shows the audio fragment after back navigation whenever an article is bound to
            // it.
            if (getPageState() == 1) {
                showAudioFragment();
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showCloseAppDialog();
        } else {
            // With exactly one entry, an article opened from a notification (showTocFragment's
            // RelatedArticleFragment case) is popped and replaced by a fresh contents screen
            // instead of offering to close the app.
            String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof ArticleFragment && ((ArticleFragment) fragment).isNotificationFlow()) {
                Fragment toc = new AdTocFragment();
                Bundle nbun = new Bundle();
                toc.setArguments(nbun);
                getSupportFragmentManager().popBackStack();
                showFragment(toc, false, "TocFragment", true);
            } else {
                showCloseAppDialog();
            }
        }
    }

    /**
     * The replace flag is inverted: true adds the fragment on top of the current one, and false
     * replaces it. On API 26 and up, a call made after the state is saved is dropped without a
     * transaction. The tag is used both as the fragment tag and as the back-stack name, which the
     * tag lookups elsewhere depend on.
     */
    public void showFragment(Fragment fragment, boolean replace, String tag, boolean addToBackStack) {
        if (Build.VERSION.SDK_INT >= 26 && getSupportFragmentManager().isStateSaved())
            return;

        if (replace) {
            if (addToBackStack) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, tag).addToBackStack(tag).commit();
            } else {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, tag).commit();
            }
        } else {
            if (addToBackStack) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, tag).addToBackStack(tag).commit();
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
            }
        }
    }

    /**
     * Mirrors the payment receiver. The null check prevents a second registration on later
     * onResume calls, and the result is processed in onResume through handleWechatLoginResult.
     */
    public void registerWechatLoginReceiver() {
        if (wechatLoginReceiver == null) {
            Timber.i("Register WechatLogin Reciever");
            wechatLoginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Timber.i("OnRecieve Wechat Login Callback");
                    pendingIntent = intent;
                    wechatLoginPending = true;
                }
            };
            registerLoginReceiver();
        }
    }

    /**
     * Set up wechat payment properties and send to wechat api
     */
    public void sendWechatPayment(String appId, String partnerId, String packageValue, String timeStamp, String prepayId, String paySign, String nonceStr) {
        // The result of this request comes back as a payment broadcast, which is then handled in
        // onResume.
        PayReq payReq = new PayReq();
        payReq.appId = appId;
        payReq.partnerId = partnerId;
        payReq.prepayId = prepayId;
        payReq.packageValue = packageValue;
        payReq.nonceStr = nonceStr;
        payReq.timeStamp = timeStamp;
        payReq.sign = paySign;
        // Called for its effect on wxApi. If wxApi is still null afterwards, the request is not
        // sent and nothing reports it.
        getWxApi();
        if (wxApi != null) {
            wxApi.sendReq(payReq);
        }
    }

    public void setPageState(int pageState) {
        this.pageState = pageState;
    }

    /**
     * Called in onCreate right after showTocFragment, so deep-link product IDs steer only that
     * first screen. Writing -1 also makes handleDeeplink skip the permission flag until the state
     * changes again.
     */
    public void clearDeeplinkState() {
        setProductIds(null);
        if(TEBApplication.getInstance().getConnectionState() != -1){
            TEBApplication.getInstance().setConnectionState(-1);
        }
    }

    public void showAudioFragment() {
        if (audioFragment.isHidden()) {
            // The same state-saved guard as showFragment: the show is dropped on API 26 and up
            // when the state is already saved.
            if (Build.VERSION.SDK_INT >= 26 && getSupportFragmentManager().isStateSaved())
                return;
            getSupportFragmentManager().beginTransaction().show(audioFragment).commit();
        }
    }

    public void showErrorDialog(String header, JSONObject object) {
        String errorMessage = null;
        // A null object gives a fixed message. An object without a "message" string uses the
        // JSONException's own message instead.
        if (object == null) {
            errorMessage = "Failure on Subscription";
        } else {
            try {
                errorMessage = object.getString("message");
            } catch (JSONException e) {
                errorMessage = e.getMessage();
            }
        }
        Timber.e(errorMessage);

        // Shown under the tag "ErrorDialog" through the activity's own fragment manager, not the
        // manager of any screen.
        PaymentErrorDialog errorDialog = PaymentErrorDialog.newInstance(header, errorMessage, false);
        errorDialog.show(getSupportFragmentManager(), "ErrorDialog");
    }

    /**
     * Walks from the top entry down: article screens hide their language screen, article pages
     * refresh their font size, and contents screens show their language screen.
     */
    public void refreshAllFragments() {
        for (int i = getSupportFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(i).getName();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment instanceof ArticleFragment) {
                ((ArticleFragment) fragment).hideLanguageScreen();
            } else if (fragment instanceof ArticleParentFragment) {
                if (fragment.isAdded()) {
                    for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                        if (child instanceof ArticleFragment2)
                            ((ArticleFragment2) child).refreshFontSize();
                    }
                }
            } else if (fragment instanceof AdTocFragment) {
                for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                    if (child instanceof TocFragment) {
                        ((TocFragment) child).showLanguageScreen();
                    }
                }
            }
        }
    }

    /**
     * Refreshes the language on article screens and pages and shows the language screen on
     * contents screens. Settings screens are not touched.
     */
    public void notifyFragmentsRefreshed() {

        for (int i = getSupportFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(i).getName();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment instanceof ArticleFragment) {
                ((ArticleFragment) fragment).refreshLanguage();
            } else if (fragment instanceof ArticleParentFragment) {
                if (fragment.isAdded()) {
                    for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                        if (child instanceof ArticleFragment2)
                            ((ArticleFragment2) child).applyLanguageChange();
                    }
                }
            } else if (fragment instanceof AdTocFragment) {
                for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                    if (child instanceof TocFragment) {
                        ((TocFragment) child).showLanguageScreen();
                    }
                }
            }
        }
    }

    public int getPageState() {
        return pageState;
    }

    /**
     * Hide the audio Fragment
     */
    public void hideAudioFragment() {
        // Only a currently visible fragment is hidden, so calling this while it is already hidden
        // does nothing.
        if (audioFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(audioFragment).commit();
        }
    }

    /**
     * This method bind an article to the audio Fragment controller
     *
     * @param article article to play
     */
    public void showAudioPlayerFor(Article article) {
        // The container is made visible on every call. onCreate calls this with null and then
        // hides the container again right away.
        setAudioContainerVisible(true);
        // The first call only creates and adds the fragment; the article is not bound and
        // pageState is left unchanged. Only later calls bind an article and set pageState to 1.
        if (audioFragment == null) {
            audioFragment = new AudioFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.audio_fragment_container, audioFragment).commit();
        } else {
            if (audioFragment.isHidden()) {
                audioFragment.showExpandedLayout();
                showAudioFragment();
            }
            pageState = 1;
            audioFragment.bindArticle(article);
        }
    }

    /**
     * Handles the Wechat login callback flow
     */
    public void handleWechatLoginResult() {
        // Reads the top back-stack entry before checking the pending intent, so at least one entry
        // must exist; with none the index would be -1.
        String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
        Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);

        if (pendingIntent != null) {
            // True when the login was cancelled or failed. Every branch below then shows the error
            // message from the intent, and some also close the subscription dialog.
            boolean wechatCancel_error = pendingIntent.getBooleanExtra(LoginRegisterFragment.MODE_WECHAT_CANCELLING, false);
            if (frag instanceof SettingsFragment) {
                if (wechatCancel_error) {
                    AppUtils.showToast(pendingIntent.getStringExtra(LoginRegisterFragment.KEY_ERROR_MESSAGE), false);
                    dismissSubscriptionDialog();
                } else {
                    ((SettingsFragment) frag).onClose2();
                    ((SettingsFragment) frag).finishWithResult();
                }
            } else if (frag instanceof ArticleParentFragment) {
                if (wechatCancel_error) {
                    AppUtils.showToast(pendingIntent.getStringExtra(LoginRegisterFragment.KEY_ERROR_MESSAGE), false);
                } else {
                    ((ArticleParentFragment) frag).dismissChildDialogs();
                    AppUtils.showToast(getString(R.string.loginRegister_login_success), true);
                }
            } else if (frag instanceof ArticleFragment) {
                if (wechatCancel_error) {
                    AppUtils.showToast(pendingIntent.getStringExtra(LoginRegisterFragment.KEY_ERROR_MESSAGE), false);
                } else {
                    AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.loginRegister_login_success), true);
                    ((ArticleFragment) frag).dismissChildDialogs();
                }
            } else if (frag instanceof AdTocFragment) {
                if (wechatCancel_error) {
                    AppUtils.showToast(pendingIntent.getStringExtra(LoginRegisterFragment.KEY_ERROR_MESSAGE), true);
                    dismissSubscriptionDialog();
                } else {
                    // On success the contents screen does not handle the result itself; the whole
                    // intent is passed on through forwardIntentToDialog.
                    forwardIntentToDialog(pendingIntent);
                }
            } else if (frag instanceof MyArticlesFragment) {
                if (wechatCancel_error) {
                    AppUtils.showToast(pendingIntent.getStringExtra(LoginRegisterFragment.KEY_ERROR_MESSAGE), false);
                    dismissSubscriptionDialog();
                } else {
                    ((MyArticlesFragment) frag).dismissDialogs();
                    ((MyArticlesFragment) frag).refreshList();
                }
            }

            // Both are cleared so that the next onResume does not replay this result. A top screen
            // of any other type drops the intent without action.
            pendingIntent = null;
            wechatLoginPending = false;
        }
    }

    /**
     * Handles the Wechat payment callback flow
     */
    public void handleWechatPaymentResult() {
        // Like the login handler, this reads the top entry first and needs a non-empty back stack.
        String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
        Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);

        if (pendingIntent != null) {
            // Each screen type receives the result its own way. Plain article screens also get the
            // stored user_logged and user_subscribed flags, and other screen types drop the
            // intent.
            if (frag instanceof SettingsFragment) {
                handleWechatPaymentCallback(pendingIntent, frag);
                ((SettingsFragment) frag).finishWithResult();
            } else if (frag instanceof AdTocFragment) {
                ((AdTocFragment) frag).refreshAdPage(false);
                handleWechatPaymentCallback(pendingIntent, frag);
            } else if (frag instanceof ArticleParentFragment) {
                ((ArticleParentFragment) frag).handleWechatResult(pendingIntent);
            } else if (frag instanceof ArticleFragment) {
                ((ArticleFragment) frag).openArticle(pendingIntent);
                ((ArticleFragment) frag).onSubscriptionResult(AppPreferences.getPreferences().getBoolean("user_logged", false), AppPreferences.getPreferences().getBoolean("user_subscribed", false));
            } else if (frag instanceof MyArticlesFragment) {
                handleWechatPaymentCallback(pendingIntent, frag);
            }
            // Cleared after dispatch so the result is handled only once.
            pendingIntent = null;
            wechatPaymentPending = false;
        }
    }

    @Override
    public void onUpdate(int state, String message, int currentVersion) {
        super.onUpdate(state, message, currentVersion);

    }

    public void setUserLoggedIn(boolean flag) {
        // Writes the flag under AppPreferences.dualLangKey with a synchronous commit. Only a true
        // value triggers the language refresh of article screens and pages.
        AppPreferences.getPreferences().edit().putBoolean(AppPreferences.dualLangKey, flag).commit();
        if (flag) {
            for (int i = getSupportFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--) {
                String tag = getSupportFragmentManager().getBackStackEntryAt(i).getName();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment instanceof ArticleFragment) {
                    ((ArticleFragment) fragment).refreshLanguage();
                } else if (fragment instanceof ArticleParentFragment) {
                    if (fragment.isAdded()) {
                        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                            if (child instanceof ArticleFragment2)
                                ((ArticleFragment2) child).applyLanguageChange();
                        }
                    }
                }
            }
        }
    }

    public void checkForcedLogout() {
        // Both the key's presence and a true value are required. The flag is not removed here, so
        // each later check repeats the logout and the dialog while the flag stays true.
        if (AppPreferences.getPreferences().contains("user_forced_logout")
                && AppPreferences.getPreferences().getBoolean("user_forced_logout", false)) {
            // The session is cleared before the error dialog is built. A JSONException while
            // building it is only printed, with no dialog.
            clearUserSession();

            try {
                showErrorDialog(getResources().getString(R.string.force_logout_header),
                        new JSONObject().put("message", getResources().getString(R.string.force_logout_message)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the google_billing flavor routes results. The top back-stack entry is read without
        // a size check, so it needs at least one entry.
        if (getResources().getString(R.string.PRODUCT_FLAVORS).equals("google_billing")) {
            String tag = this.getSupportFragmentManager().getBackStackEntryAt(this.getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof ArticleFragment) {
                ((ArticleFragment) fragment).onPaymentResult(requestCode, resultCode, data);
            } else if (fragment instanceof ArticleParentFragment) {
                ((ArticleParentFragment) fragment).onPaymentResult(requestCode, resultCode, data);
            } else if (fragment instanceof SettingsFragment || fragment instanceof AdTocFragment) {
                // For settings and contents screens, only the topmost child dialog receives the
                // result, and only a registration or subscription dialog reacts to it.
                List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
                if (fragments != null && fragments.size() > 0) {
                    Fragment dialog = fragments.get(fragments.size() - 1);
                    if (dialog instanceof RegistrationDialog) {
                        ((RegistrationDialog) dialog).deliverActivityResult(requestCode, resultCode, data);
                    } else if (dialog instanceof BaseSubscriptionDialog) {
                        ((BaseSubscriptionDialog) dialog).handleActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default back behavior is never called, so an empty back stack leads to the close
        // dialog rather than finishing the activity.
        handleBackNavigation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.i("======***********oncreate baseactivty***********========");
        // Runs before showTocFragment so that the product IDs and connection state from the launch
        // intent are in place when the first screen is built.
        handleDeeplink(getIntent());
        setContentView(R.layout.global_parent_layout);
        // Must be found before showAudioPlayerFor and setAudioContainerVisible below, which
        // dereference it.
        audioFragmentContainer = findViewById(R.id.audio_fragment_container);
        showTocFragment();
        // Clears the deep-link inputs right after use, so later showTocFragment calls (from
        // popAdvertFragment) build the default screen.
        clearDeeplinkState();

        // This first call only creates and adds the audio fragment, and the next line hides its
        // container.
        showAudioPlayerFor(null);
        setAudioContainerVisible(false);

        // Subscribed last, so bus events can only trigger a refresh once the first screen exists.
        subscribeEvents();
    }

    @Override
    protected void onDestroy() {
        // Stops audio and unregisters the receivers while the activity is still valid, before
        // super.onDestroy.
        releaseAppModules();
        if (eventSubscription != null) eventSubscription.cancel();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // For the Alipay flavor, an intent with AlipayFlow set pops the stack down to a single
        // entry. For example, with 4 entries three pops are queued, leaving only the bottom one.
        if (getResources().getString(R.string.PRODUCT_FLAVORS).equals(TEBApplication.ALIPAY_FLAVOR)) {
            if (intent != null && intent.getExtras() != null
                    && intent.getExtras().containsKey("AlipayFlow")
                    && intent.getBooleanExtra("AlipayFlow", false)) {

                int count = getSupportFragmentManager().getBackStackEntryCount();
                while (count > 1) {
                    getSupportFragmentManager().popBackStack();
                    count--;
                }
            }
        }
        // getIntent() is not updated here, so later reads in showTocFragment still see the launch
        // intent, while the deep link is read from the new one.
        handleDeeplink(intent);
    }

    @Override
    protected void onResume() {
        Timber.i("===========********onResume**************Baseactivity==========");
        super.onResume();
        // The receivers are registered before the pending flags are checked. The flags are set
        // only by these receivers, so each flag reflects a broadcast received since the last
        // handled result.
        registerWechatLoginReceiver();
        registerWechatPaymentReceiver();
        if (wechatLoginPending) {
            handleWechatLoginResult();
        }

        if (wechatPaymentPending) {
            handleWechatPaymentResult();
        }

        // Cleared after the pending results are handled, which re-enables onSubscriptionEvent's
        // refresh from then on.
        clearSubscriptionType();
    }

    /**
     * Handles payment callback from wechat and shows the relevant message
     * for the current fragment flow.
     */
    public void handleWechatPaymentCallback(Intent intent, Fragment fragment) {

        Timber.i("ParentFragment wechatPaymentCallback ===" + fragment);
        // Only children of the given screen are examined, not dialogs held by the activity's own
        // fragment manager.
        List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();

        // On success every dialog child is dismissed. On error only the topmost child is examined,
        // and only when there is more than one child; with zero or one child no message is shown.
        if (!intent.getBooleanExtra("wechat_error", false)) {

            for (Fragment frag : fragments) {
                if (frag instanceof DialogFragment) {
                    ((DialogFragment) frag).dismiss();
                }
            }

        } else {
            try {
                if (fragments != null && fragments.size() > 1) {
                    Fragment dialogFragment = fragments.get(fragments.size() - 1);
                    // A registration dialog is replaced by an error dialog carrying
                    // wechat_subscription_message. A payment dialog stays open and switches to its
                    // failure view; any other topmost child gets no message.
                    if (dialogFragment != null && dialogFragment instanceof RegistrationDialog) {
                        showErrorDialog("Wechat payment error", new JSONObject().put("message", intent.getStringExtra("wechat_subscription_message")));
                        ((RegistrationDialog) dialogFragment).dismiss();

                    } else if (dialogFragment != null && dialogFragment instanceof ChinaPaymentDialog) {
                        ((ChinaPaymentDialog) dialogFragment).hideLoading();
                        ((ChinaPaymentDialog) dialogFragment).showFailure();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}

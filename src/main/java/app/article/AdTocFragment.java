/*
 * Hosts a pager that shows an ad page (AdFragment2) in front of the table of contents
 * (TocFragment), or only the TOC when the arguments lack the advertisement key or the activity
 * reports more than two product ids. The inner adapter builds the pages and also acts as the TOC's
 * TocPagerCallbacks and the ad's close listener, so TOC and ad events come back into this
 * fragment's private methods. When the activity's back stack is shallow, onResume runs startup
 * checks: a network sync, a payment-renewal dialog and a one-time error toast. onResume also
 * applies TOC reloads flagged by onActivityResult (returnedFromAd) or refreshAdPage
 * (pendingRefresh).
 */
package app.article;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.apptentive.android.sdk.Apptentive;
import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomArticlesViewPager;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import app.analytics.Analytics;
import app.base.BaseActivity2;
import app.dialogs.BaseSubscriptionDialog;
import app.dialogs.PaymentErrorDialog;
import app.dialogs.SubscribeFragment;
import app.model.Advert;
import app.tasks.NetworkSyncTask;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Container fragment paging between the TocFragment and an AdFragment2.
 */
public class AdTocFragment extends Fragment {
    /**
     * Stored in onAttach and cast to BaseActivity and BaseActivity2 throughout, so the host
     * activity must satisfy both casts.
     */
    private Context context;
    public CustomArticlesViewPager pager;
    private AdTocPagerAdapter pagerAdapter;
    /**
     * Article id from the "notification_article" argument; handed to TocFragment.newInstance,
     * which opens that article on resume once it can be loaded.
     */
    private String notificationArticle;
    /**
     * Value of the advertisementUrlKey argument, forwarded to the ad page's arguments.
     */
    private String articleId;
    private Advert advert;
    /**
     * Set when request 201 returns RESULT_OK; onResume then reloads every TocFragment child and
     * clears it.
     */
    public boolean returnedFromAd = false;
    /**
     * Set by refreshAdPage(false) so the TOC reload waits for onResume instead of running at once.
     */
    private boolean pendingRefresh = false;
    /**
     * Inflated once and reused when the view is recreated; see onCreateView.
     */
    View rootView;

    private void setupViews(View v) {
        // Seeds "AudioDelete" with the entry at index 1 of audio_delete_options only when the key
        // is absent, so a stored choice is never overwritten; commit writes synchronously.
        if (!AppPreferences.getPreferences().contains("AudioDelete")) {
            int[] audioDeleteOptions = TEBApplication.getInstance().getResources().getIntArray(R.array.audio_delete_options);
            int defaultAudioDaysToKeep = audioDeleteOptions[1];
            AppPreferences.getPreferences().edit().putInt("AudioDelete", defaultAudioDaysToKeep).commit();
        }

        // Install-source tracking is skipped for the "debug" build type.
        if(!getString(R.string.BUILD_TYPE).equals("debug")) {
            recordInstallSource();
        }

        pager = v.findViewById(R.id.pager);
        // The child fragment manager makes this fragment the owner of the page fragments.
        pagerAdapter = new AdTocPagerAdapter(getChildFragmentManager());

        pager.setAdapter(pagerAdapter);

        ((BaseActivity2)context).initWxApi();
    }

    /**
     * Called through onPagingToggled; TocFragment passes false whenever it becomes visible, which
     * locks swiping back to the ad page.
     */
    private void setPagingEnabled(boolean enabled) {
        pager.setPagingEnabled(enabled);
    }

    /**
     * Index 1 is the TOC only in the two-page layout; onAdClosed calls this only when getCount()
     * exceeds 1.
     */
    private void selectArticlesTab() {
        pager.setCurrentItem(1);
    }

    /**
     * Sends one of two Apptentive events with subscription status and locale attributes, then may
     * show the upgrade note.
     */
    private void engageTocShown() {
        Map attributes = new HashMap();
        attributes.put("subscriber", AppUtils.getSubscriptionStatus(true));
        attributes.put("language", AppUtils.getLocaleCode(true));
        // A missing "user_subscribed" key counts as non-subscriber, the same as a stored false.
        if (AppPreferences.getPreferences().contains("user_subscribed")
                && AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
            Apptentive.engage(TEBApplication.getInstance(),
                    "TOCShow_Subscriber", attributes);
        }
        else
            Apptentive.engage(TEBApplication.getInstance(),
                    "TOCShow_NonSubsriber", attributes);

        // Re-checked on every TOC engagement; the key is written only inside
        // showApptentiveUpgradeNote, and only for a matching version.
        if (!AppPreferences.getPreferences().contains("apptentiveNoteVersion"))
            showApptentiveUpgradeNote();
    }

    private void showApptentiveUpgradeNote() {
        try {
            // Looks up this app's own package; the NameNotFoundException is caught below.
            PackageInfo pInfo = TEBApplication.getInstance().getPackageManager().getPackageInfo(TEBApplication.getInstance().getPackageName(),    0);
            // versionName is matched as a substring, so for example "2.5.3" qualifies.
            if (null != pInfo && pInfo.versionName.contains("2.5") && !AppPreferences.getPreferences().contains("apptentiveNoteVersion")) {
                // The flag is written before the dialog is shown, so this check and the one in
                // engageTocShown both stop further showings.
                AppPreferences.getPreferences().edit().putBoolean("apptentiveNoteVersion", true).commit();
                new AlertDialog.Builder(context)
                        .setTitle(TEBApplication.getInstance().getResources().getString(R.string.dialog_apptentive_upgrade_note_text))
                        .setMessage(TEBApplication.getInstance().getString(R.string.dialog_apptentive_message_text))
                        .setPositiveButton(TEBApplication.getInstance().getResources().getString(R.string.dialog_apptentive_dismiss_text),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        ).create().show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showWechatError () {
        AppUtils.showToast(getResources().getString(R.string.wechat_subscription_info_failed_message), false);
    }

    /**
     * Install source is sent only once, when the device is connected
     * and it has not been sent before
     */
    private void recordInstallSource() {
        // Needs a connection and the "sourceOfInstall" flag still false; otherwise nothing is
        // posted.
        boolean isConnected = NetworkBootReceiver.isConnected();
        if (isConnected && !AppPreferences.getPreferences().getBoolean("sourceOfInstall", false)) {
            // The runnable runs later on the main thread; the flag is stored with apply, which
            // writes asynchronously.
            Handler installHandler = new Handler(getActivity().getMainLooper());
            installHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppPreferences.getPreferences().edit().putBoolean("sourceOfInstall", true).apply();
                    Analytics.getInstance().trackInstallSource("install_source", TEBApplication.getInstance().getTdChannelId(), true);
                }
            });
        }
    }

    /**
     * Runs three independent checks; onResume calls it only while the activity back stack has
     * fewer than two entries.
     */
    public void runStartupChecks() {
        if (TEBApplication.getInstance().isResumed() && NetworkBootReceiver.isConnected()) {
            // The sync runs on the application thread pool, with the stored paywall config origin
            // as its argument, or "?" when none is stored.
            new NetworkSyncTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), AppPreferences.getPreferences().getString(AppPreferences.paywallConfigOriginKey, "?"));
        }

        // Shows the renewal dialog only for flavors other than "google_billing", to a logged-in
        // user stored as unsubscribed whose "paymentRenewal" flag is true; clearing the flag
        // afterwards limits it to one showing per flag set.
        if (AppPreferences.getPreferences().contains("paymentRenewal")
                && !getResources().getString(R.string.PRODUCT_FLAVORS).equals("google_billing")
                && AppPreferences.getPreferences().contains("user_subscribed")
                && AppPreferences.getPreferences().getBoolean("user_logged", false)
                && AppPreferences.getPreferences().getBoolean("user_subscribed", false) == false
                && AppPreferences.getPreferences().getBoolean("paymentRenewal", false) == true ) {
            PaymentErrorDialog.newInstance(TEBApplication.getInstance().getResources().getString(R.string.payment_renewal_title),
                    TEBApplication.getInstance().getResources().getString(R.string.payment_renewal_info_text), false)
                    .show(getActivity().getSupportFragmentManager(), "LibraryFragment");
            AppPreferences.getPreferences().edit().putBoolean("paymentRenewal", false).apply();
        }

        // Removing the argument after the toast keeps later resumes from showing it again.
        if (getArguments() != null
                && getArguments() != null
                && getArguments().containsKey("wechatErrorShown")
                && getArguments().getBoolean("wechatErrorShown") == true) {
            showWechatError();
            getArguments().remove("wechatErrorShown");
        }
    }

    /**
     * Lets TocFragment fetch its callbacks from this parent when they were never set on it.
     */
    public TocFragment.TocPagerCallbacks getTocCallbacks() {
        return pagerAdapter.asTocCallbacks();
    }

    /**
     * hide=true reloads the TOC body immediately; hide=false defers the reload to onResume, and
     * does nothing when this fragment is not added.
     */
    public void refreshAdPage(boolean hide) {
        if(hide) {
            this.pagerAdapter.refreshToc();
        } else if (this.isAdded()) {
            // The refresh is done in onResume
            pendingRefresh = true;
        }
    }

    /**
     * Show subscription dialog on TOC page
     */
    public void showSubscriptionDialog(boolean cancelable) {
        ((BaseActivity2)context).subscriptionDialog = SubscribeFragment.newInstance(cancelable);
        ((BaseActivity2)context).subscriptionDialog.setParentFragment( new BaseSubscriptionDialog.NavigationListener() {
            // Back requests from the subscription dialog are ignored here.
            @Override
            public void onBackRequested() {
            }},
                this);
        ((BaseActivity2)context).subscriptionDialog.show(getChildFragmentManager(), "AppSubscriptionDialog");
    }

    /**
     * To handle subscribe call made by other fragments embedded
     *
     */
    public void onSubscribeRequested() {
        // Embedded fragments always get a cancelable dialog.
        showSubscriptionDialog(true);
    }

    /**
     * Request 201 is the code TocFragment uses when it makes this fragment the target of the
     * article and settings screens. RESULT_OK defers the reload to onResume; any other result
     * reloads the TOC body at once. Other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 201:
                    Timber.i("Onresume onActivityResult AdTocFragment" );
                    returnedFromAd = true;
                    break;
            }
        } else if (requestCode == 201) {
            refreshAdPage(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all three fields stay null.
        if (getArguments() != null) {
            notificationArticle = getArguments().getString("notification_article");
            advert = (Advert) getArguments().getSerializable("ADVERT");
            articleId = getArguments().getString(AppPreferences.advertisementUrlKey);
        }
        ((BaseActivity)getActivity()).checkForcedLogout();
    }

    /**
     * The first call inflates the view and runs setupViews; later calls detach the cached view
     * from its old parent, because a view can have only one parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_ad_toc, container, false);

            setupViews(rootView);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // pagerAdapter exists only after setupViews, so it is null if no view was ever created.
        if (null != pagerAdapter) {
            pagerAdapter.resetToc();
        }

        ((BaseActivity2)context).unregisterWxApi();
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.i("Onresume TocADFragment" );

        // Startup checks run only near the root of the back stack, not when this fragment sits
        // under deeper screens.
        if (((BaseActivity)context).getSupportFragmentManager().getBackStackEntryCount() < 2 ) {
            runStartupChecks();
        }

        if (returnedFromAd) {
            // Reloads each TocFragment among the children, not just the current page.
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment instanceof TocFragment)
                    ((TocFragment) fragment).reloadContent();
            }
            returnedFromAd = false;
        }

        if (pendingRefresh) {
            pagerAdapter.refreshToc();
            pendingRefresh = false;
        }

    }

    /**
     * Supplies the pages and handles TOC and ad events by calling back into the enclosing
     * fragment.
     */
    private class AdTocPagerAdapter extends FragmentStatePagerAdapter implements TocFragment.TocPagerCallbacks,
            AdFragment2.AdCloseListener
    {

        /**
         * Most recent TOC created by getItem; null until the TOC page is first built, in which
         * case resetToc and refreshToc do nothing.
         */
        private TocFragment tocFragment;

        public AdTocPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void onTocEngaged() {
            engageTocShown();
        }

        @Override
        public void onPagingToggled(boolean enabled) {
            setPagingEnabled(enabled);
        }

        @Override
        public int getCount() {
            // More than two product ids forces the TOC-only layout; otherwise the advertisement
            // key in the arguments selects two pages. The arguments must be non-null here.
            if (((BaseActivity)context).getProductIds() != null && ((BaseActivity)context).getProductIds().length > 2)
                return 1;
            return getArguments().containsKey(AppPreferences.advertisementUrlKey) ? 2 : 1;
        }

        @Override
        public Fragment getItem(int position) {
            // With a count of 1, position 0 is the TOC; with 2, position 0 is the ad and position
            // 1 is the TOC.
            if ( (position == 0 && getCount() == 1) || position == 1) {
                tocFragment = TocFragment.newInstance(notificationArticle);
                tocFragment.setCallbacks(this);
                return tocFragment;
            }

            // Tells the pager that the ad sits at index 0.
            pager.setAdPosition(0);
            AdFragment2 adFragment = new AdFragment2();
            adFragment.setListener(this);
            Bundle bundle = new Bundle();
            bundle.putSerializable("ADVERT", advert);
            bundle.putString(AppPreferences.advertisementUrlKey, articleId);
            adFragment.setArguments(bundle);

            return adFragment;
        }

        @Override
        public void onSubscriptionPrompt() {
            ((BaseActivity2)context).initWxApi();
            onSubscribeRequested();
        }

        @Override
        public void onAdClosed() {
            // Only the two-page layout has a TOC page to move to.
            if (getCount() > 1)
                selectArticlesTab();
        }

        public void resetToc() {
            if (tocFragment != null) {
                tocFragment.resetHeader();
            }
        }

        public void refreshToc() {
            if (tocFragment != null) {
                tocFragment.reloadBody();
            }
        }

        public TocFragment.TocPagerCallbacks asTocCallbacks() {
            return this;
        }
    }

    /**
     * Dismiss any other dialog fragment to ensure only subs dialog is shown
     */
    public void dismissDialogFragments() {
        // getChildFragmentManager needs an attached fragment, hence the early return. Each added
        // child is handled: a SubscribeFragment is dismissed if the user is stored as subscribed,
        // otherwise cancelled through onCancel; any other DialogFragment is dismissed.
        if (!isAdded())
            return;

        for (Fragment fragment: getChildFragmentManager().getFragments()) {
            if (fragment.isAdded()) {
                if (fragment instanceof SubscribeFragment) {
                    if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                        ((DialogFragment) fragment).dismiss();
                    } else {
                        ((SubscribeFragment) fragment).onCancel();
                    }
                } else if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).dismiss();
                }
            }
        }
    }
}

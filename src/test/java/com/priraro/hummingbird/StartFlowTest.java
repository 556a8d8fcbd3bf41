/*
 * Drives the app's start screens under Robolectric: each test starts one activity through
 * StartHost, then checks which activity the app starts next and what it wrote to AppPreferences.
 * setUp starts a new content server and grants permissions before every test, and tearDown stops
 * it. Because startServer clears recorded work items and stores the new server's config URL, each
 * test starts without work left over from an earlier one. Tests of a later launch first run the
 * issue update and mark the onboarding done through earlierLaunch. AlipaySplash replaces the
 * splash's Resources so that it reads another flavour string.
 */
package com.priraro.hummingbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.priraro.hummingbird.services.UpdatingIssueService;
import com.priraro.hummingbird.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.database.ContentStore;
import server.ContentServer;

/** The start flow: SplashActivity, the language choice, the onboarding pager, up to BaseActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.JobHost.class)
public class StartFlowTest {
    private ContentServer server;

    @Before
    public void setUp() {
        // Must come before any activity starts, because the app reads the server setting that
        // startServer writes.
        server = StartHost.startServer();
        StartHost.grantPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The manifest's MAIN/LAUNCHER intent, as a launcher sends it; null if the manifest declares
     * none.
     */
    private static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static String target(Intent intent) {
        // Null-safe because nextStarted returns null when its wait runs out, so the assertion
        // fails with a message instead of a NullPointerException.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstLaunchSyncsAndOpensTheLanguageChoice() throws Exception {
        StartHost.start(launcher());

        // nextStarted steps the main looper and runs enqueued jobs until an activity is started or
        // 20 s pass; the first launch has to sync content before it moves on.
        Intent next = StartHost.nextStarted(20000);

        assertEquals(LanguageSelectionActivity.class.getName(), target(next));
        // The sync must have written articles that can be read back through the content resolver.
        assertFalse(ContentStore.getInstance().isArticleTableEmpty(RuntimeEnvironment.getApplication().getContentResolver()));
        // Compared with the base URL, not the config URL that startServer stored.
        assertEquals(server.getBaseUrl(), TEBApplication.getStoredUserKey());
    }

    @Test
    public void languageChosenOpensTheOnboarding() throws Exception {
        Activity activity = StartHost.start(new Intent(RuntimeEnvironment.getApplication(), LanguageSelectionActivity.class));

        activity.findViewById(R.id.languageSelection_b_traditional).performClick();

        assertEquals(TutorialActivity.class.getName(), target(StartHost.nextStarted(1000)));
        // Tapping the traditional button is expected to store language value 2; the default of -1
        // makes the check fail if nothing was stored.
        assertEquals(2, AppPreferences.getPreferences().getInt(AppPreferences.langKey, -1));
        assertTrue(AppPreferences.getPreferences().getBoolean(AppPreferences.tutorialShownKey, false));
        // The default of true makes this fail when the key is absent, so the key must be stored,
        // and stored as false.
        assertFalse(AppPreferences.getPreferences().getBoolean("ONBOARDING_COMPLETE", true));
    }

    @Test
    public void skippingTheOnboardingOpensTheMainScreen() throws Exception {
        Activity activity = StartHost.start(new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class));

        activity.findViewById(R.id.tutorial_b_skip).performClick();

        assertEquals(BaseActivity.class.getName(), target(StartHost.nextStarted(1000)));
        // The default of false lets this pass only if the key is stored as true.
        assertTrue(AppPreferences.getPreferences().getBoolean("ONBOARDING_COMPLETE", false));
    }

    /** Pages the onboarding page by page, as swipes go, to its last page (the free issue). */
    private static void toLastPage(Activity activity) throws Exception {
        ViewPager pager = activity.findViewById(R.id.tutorial_viewpager);
        // Starts at page 1 on the assumption that the pager opens on page 0; with 4 pages it sets
        // pages 1, 2 and 3 in turn.
        for (int page = 1; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            // The supplier never holds, so this only lets 50 ms pass, in 10 ms steps, so that each
            // page change settles before the next one.
            StartHost.waitFor(() -> false, 50);
        }
    }

    @Test
    public void theFreeIssuePageEndsTheOnboarding() throws Exception {
        Activity activity = StartHost.start(new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class));
        toLastPage(activity);
        // On the last page the pager's own skip button is hidden, and the free-issue page supplies
        // its own skip button.
        assertFalse(activity.findViewById(R.id.tutorial_b_skip).isShown());

        activity.findViewById(R.id.fragmentIntroFreeIssue_b_skip).performClick();

        assertEquals(BaseActivity.class.getName(), target(StartHost.nextStarted(1000)));
        assertTrue(AppPreferences.getPreferences().getBoolean("ONBOARDING_COMPLETE", false));
    }

    @Test
    public void leavingTheOnboardingJustAfterAWeChatTapWithoutWeChatDoesNotCrash() throws Exception {
        // Built with a controller instead of StartHost.start, so that the test can pause, stop and
        // destroy the activity itself.
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup().visible();
        Activity activity = controller.get();
        toLastPage(activity);
        // WeChat is not installed: each tap schedules its error dialog 500 ms later.
        activity.findViewById(R.id.fragmentIntroFreeIssue_rl_wechatlogin).performClick();
        activity.findViewById(R.id.fragmentIntroFreeIssue_b_registerlogin).performClick();
        // Lets the login/register view appear before its button is tapped.
        StartHost.waitFor(() -> false, 50);
        activity.findViewById(R.id.loginRegisterFragment_rl_wechatlogin).performClick();

        controller.pause().stop().destroy();
        // The activity is destroyed first; idling 600 ms then runs the tasks scheduled 500 ms
        // after the taps against the destroyed activity, and the test passes only if none of them
        // throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(activity.isDestroyed());
    }

    /** An earlier launch left stored articles and a finished onboarding. */
    private static void earlierLaunch() throws Exception {
        // Enqueues the issue update with empty strings for both string arguments; runJobs then
        // runs the work at once, in the order it was enqueued.
        UpdatingIssueService.startIssueUpdate(RuntimeEnvironment.getApplication(), false, "", "");
        StartHost.runJobs();
        // commit, not apply, so that the values are written before the launch reads them.
        AppPreferences.getPreferences().edit().putBoolean(AppPreferences.tutorialShownKey, true)
                .putBoolean("ONBOARDING_COMPLETE", true).commit();
    }

    @Test
    public void laterLaunchWaitsForTheIssueUpdateAndOpensTheMainScreen() throws Exception {
        earlierLaunch();

        StartHost.start(launcher());

        assertEquals(BaseActivity.class.getName(), target(StartHost.nextStarted(20000)));
    }

    @Test
    public void laterLaunchFromALinkToTheAppItselfOpensTheMainScreen() throws Exception {
        earlierLaunch();

        // A link to the app's own host that names no page.
        StartHost.start(launcher().setData(Uri.parse("https://" + RuntimeEnvironment.getApplication().getPackageName() + "/")));

        assertEquals(BaseActivity.class.getName(), target(StartHost.nextStarted(20000)));
    }

    @Test
    public void declinedPrivacyConsentClosesTheApp() throws Exception {
        // The consent dialog is expected to be on screen as soon as start returns, under the tag
        // "Privacy policy".
        Activity activity = StartHost.start(new Intent(RuntimeEnvironment.getApplication(), AlipaySplash.class));
        DialogFragment consent = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("Privacy policy");
        assertNotNull(consent);

        consent.getDialog().findViewById(R.id.cancelButton).performClick();

        assertTrue(activity.isFinishing());
        // Declining must leave the consent key unset.
        assertFalse(AppPreferences.getPreferences().contains(AppPreferences.privacyPolicyShownKey));
    }

    @Test
    public void firstLaunchWithoutNetworkShowsTheErrorDialog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        FragmentActivity activity = (FragmentActivity) StartHost.start(launcher());

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("NoInternetConnectionDialog"));
        // The flow must stop at the dialog, so no activity may be queued as started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The alipay build flavour, which asks for privacy consent first: only its flavour string differs. */
    public static class AlipaySplash extends SplashActivity {
        /**
         * Created on the first getResources call and reused after that.
         */
        private Resources flavoured;

        @Override
        public Resources getResources() {
            if (flavoured == null) {
                Resources base = super.getResources();
                // Built over the same assets, metrics and configuration, so only getString for
                // PRODUCT_FLAVORS gives a different answer; every other lookup, including getText,
                // keeps the base behaviour.
                flavoured = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.PRODUCT_FLAVORS ? TEBApplication.ALIPAY_FLAVOR : super.getString(id);
                    }
                };
            }
            return flavoured;
        }
    }
}

package app.article;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.StartHost;
import com.priraro.hummingbird.services.UpdatingIssueService;
import com.priraro.hummingbird.utils.AppPreferences;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import api.StandIn;
import app.dialogs.SubscribeFragment;
import server.ContentServer;

/**
 * For the tests of the screens reached from the main screen: the content server stand-in, an
 * earlier launch's stored issue, and BaseActivity with its TOC on screen.
 */
final class MainScreen {
    final ContentServer server;
    final BaseActivity activity;

    private MainScreen(ContentServer server, BaseActivity activity) {
        this.server = server;
        this.activity = activity;
    }

    static MainScreen open() throws Exception {
        // As the library's own provider does at app start.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ContentServer server = StartHost.startServer();
        StandIn.pointAt(server);
        StartHost.grantPermissions();
        UpdatingIssueService.startIssueUpdate(RuntimeEnvironment.getApplication(), false, "", "");
        StartHost.runJobs();
        // A later launch in English: onboarding and the first-launch subscription prompt are done.
        AppPreferences.getPreferences().edit().putBoolean(AppPreferences.tutorialShownKey, true)
                .putBoolean("ONBOARDING_COMPLETE", true).putInt(AppPreferences.langKey, 0)
                .putBoolean("has_been_already_launched", true).commit();
        // No audio service to bind to here; the mini player stays unconnected.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.media.browse.MediaBrowserService");
        BaseActivity activity = (BaseActivity) StartHost.start(new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class));
        MainScreen screen = new MainScreen(server, activity);
        waitFor(() -> screen.toc() != null);
        return screen;
    }

    void close() {
        server.stop();
    }

    /** The TOC page, whose header buttons open settings, search, the filter and My articles. */
    TocFragment toc() {
        return find(activity.getSupportFragmentManager(), TocFragment.class);
    }

    /** The screen on top of the main container. */
    Fragment top() throws Exception {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The page the article pager shows, once its paragraphs have been fetched and laid out. */
    ArticleFragment2 shownPage() throws Exception {
        ViewPager pager = ((ArticleParentFragment) top()).getView().findViewById(R.id.articles_pager);
        ArticleFragment2 page = (ArticleFragment2) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertTrue(waitFor(() -> page.getView() != null
                && ((ViewGroup) page.getView().findViewById(R.id.ll_article_paragraph_container)).getChildCount() > 0));
        return page;
    }

    /** Settings' subscription row, as a signed-in reader (reader@example.com) taps it: the paywall. */
    SubscribeFragment openPaywallFromSettings() throws Exception {
        AppPreferences.getPreferences().edit().putBoolean("user_logged", true).commit();
        AppPreferences.getService().putString("email", "reader@example.com");
        toc().openSettings();
        Fragment settings = top();
        settings.getView().findViewById(R.id.settings_rl_subscription).performClick();
        idle();
        return find(settings.getChildFragmentManager(), SubscribeFragment.class);
    }

    void back() throws Exception {
        activity.getSupportFragmentManager().popBackStack();
        idle();
    }

    static void idle() throws Exception {
        StartHost.waitFor(() -> false, 50);
    }

    static boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
        return StartHost.waitFor(done, 20000);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment fragment : fm.getFragments()) {
            if (cls.isInstance(fragment)) {
                return (T) fragment;
            }
            T child = find(fragment.getChildFragmentManager(), cls);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}

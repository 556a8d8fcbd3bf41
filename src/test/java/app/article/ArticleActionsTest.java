package app.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;


import com.google.android.exoplayer2.ui.PlayerView;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.StartHost;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.VideoFullScreenActivity;
import com.priraro.hummingbird.customui.CustomVideoView;
import com.priraro.hummingbird.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import api.StandIn;
import app.database.ContentStore;
import app.ui.RelatedArticleItemView;

/** A page of the article pager: like and bookmark, share, related articles, video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.JobHost.class)
public class ArticleActionsTest {
    private MainScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = MainScreen.open();
    }

    @After
    public void tearDown() {
        // open may fail before screen is assigned, and close must not then throw over the real
        // failure.
        if (screen != null) {
            screen.close();
        }
    }

    /** Opens the pager on the article, whose content is then fetched, and returns its page once shown. */
    private ArticleFragment2 openPage(String folder) throws Exception {
        // ads_disabled is written to the stored article row before the pager reads that article.
        ContentValues fetch = new ContentValues();
        fetch.put("ads_disabled", 1);
        ContentStore.getInstance().updateArticleValues(folder, fetch);
        Bundle args = new Bundle();
        args.putString("id_article", folder);
        args.putBoolean("isTabLatestArticles", true);
        screen.activity.showRelatedArticle(args);
        return screen.shownPage();
    }

    private static void tap(ArticleFragment2 page, int id) throws Exception {
        page.getView().findViewById(id).performClick();
        MainScreen.idle();
    }

    @Test
    public void nonSubscriberBookmarksLocallyAndLikesAnonymously() throws Exception {
        ArticleFragment2 page = openPage("harbour-cranes");
        tap(page, R.id.articleFragment_rl_bookmark);
        // Checked at once, without a wait: for a reader who is not subscribed, the bookmark is
        // already in the local set when the click returns.
        assertTrue(TEBApplication.getInstance().getOfflineManager().getBookmarks().contains("harbour-cranes"));

        tap(page, R.id.articleFragment_rl_like);
        // The like, by contrast, is awaited, because it lands in the set only after the click.
        assertTrue(MainScreen.waitFor(() -> TEBApplication.getInstance().getOfflineManager().getLikes().contains("harbour-cranes")));
    }

    @Test
    public void subscriberBookmarksOnTheServer() throws Exception {
        StandIn.signIn();
        // signIn stores only tokens, so both flags are set by hand for the page to treat the
        // reader as a logged-in subscriber.
        AppPreferences.getPreferences().edit().putBoolean("user_subscribed", true).putBoolean("user_logged", true).commit();
        ArticleFragment2 page = openPage("harbour-cranes");
        tap(page, R.id.articleFragment_rl_bookmark);
        // Awaited, since for a subscriber the bookmark reaches the local set only after the click
        // has finished.
        assertTrue(MainScreen.waitFor(() -> TEBApplication.getInstance().getOfflineManager().getBookmarks().contains("harbour-cranes")));
    }

    @Test
    public void subscriberSharesWithATokenThroughTheChooser() throws Exception {
        StandIn.signIn();
        AppPreferences.getPreferences().edit().putBoolean("user_subscribed", true).putBoolean("user_logged", true).commit();
        // One app on the device takes plain-text shares.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        // Registers one activity for plain-text ACTION_SEND with the shadow package manager, so a
        // query for share targets finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        ArticleFragment2 page = openPage("harbour-cranes");
        tap(page, R.id.articleFragment_rl_share);
        // The share sheet is the latest dialog; it must be showing before its "more" entry is
        // clicked.
        assertTrue(MainScreen.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.ll_more_share).performClick();
        MainScreen.idle();

        // The click starts a chooser that wraps the share intent in EXTRA_INTENT; its text must
        // contain the article folder followed by a token query parameter.
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("harbour-cranes?token="));
    }

    @Test
    public void relatedArticleOpensOnItsOwn() throws Exception {
        ArticleFragment2 page = openPage("harbour-cranes");
        // Related items appear only after the page's content arrives, hence the wait before
        // searching the view tree again.
        assertTrue(MainScreen.waitFor(() -> findRelated(page.getView()) != null));
        findRelated(page.getView()).findViewById(R.id.relatedArticle_root).performClick();
        MainScreen.idle();
        // A related article opens as a single ArticleFragment on top, not as another pager page.
        assertTrue(screen.top() instanceof ArticleFragment);
    }

    /**
     * Depth-first search that returns the first RelatedArticleItemView in child order, the root
     * included, or null when the tree holds none.
     */
    private static View findRelated(View view) {
        if (view instanceof RelatedArticleItemView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRelated(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void videoLinkOfTheTocPlaysOnTapAndGoesOnInFullscreen() throws Exception {
        // The video article and its link came with the TOC sync.
        ArticleFragment2 page = openPage("drone-deliveries");
        CustomVideoView player = page.getView().findViewById(R.id.video_layout);
        player.findViewById(R.id.imageview_video_screenshot).performClick();
        MainScreen.idle();
        assertNotNull(player.getPlayer());
        // Tapping the screenshot creates the player and sets it to play as soon as it is ready.
        assertTrue(player.getPlayer().getPlayWhenReady());
        String served = screen.server.getBaseUrl() + "/assets/audio/harbour-cranes.wav";
        assertEquals(served, player.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        // The player has loaded the file from the stand-in.
        assertTrue(MainScreen.waitFor(() -> player.getPlayer().getDuration() > 0));

        // The fullscreen button hands the running player over to the fullscreen screen.
        player.findViewById(R.id.exo_fullscreen_icon_parent).performClick();
        // The fullscreen click only records the activity start on the shadow; StartHost.start then
        // creates that activity from the recorded intent.
        Intent fullscreen = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(VideoFullScreenActivity.class.getName(), fullscreen.getComponent().getClassName());
        Activity shown = StartHost.start(fullscreen);
        // The fullscreen activity's content view holds the CustomVideoView as its first child.
        CustomVideoView full = (CustomVideoView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // The fullscreen view holds the very same player instance, both in the custom view and in
        // its PlayerView, so playback carries on.
        assertSame(player.getPlayer(), full.getPlayer());
        assertSame(full.getPlayer(), ((PlayerView) full.findViewById(R.id.video_view)).getPlayer());
    }
}

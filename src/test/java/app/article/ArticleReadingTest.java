package app.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.StartHost;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.ParagraphView;
import com.priraro.hummingbird.services.CheckAdvertsUpdatedService;
import com.priraro.hummingbird.utils.AppPreferences;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import api.StandIn;
import app.database.ContentStore;
import app.model.Article;
import network.api.ArticleRepository;

/** Reading: the article pager, a single article, language, highlights. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.JobHost.class)
public class ArticleReadingTest {
    private MainScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = MainScreen.open();
    }

    @After
    public void tearDown() {
        // setUp may fail before screen is assigned, and close must not then throw over the real
        // failure.
        if (screen != null) {
            screen.close();
        }
    }

    private static ContentResolver resolver() {
        return TEBApplication.getInstance().getContentResolver();
    }

    /** Opens a stored article on its own, as a push or a related-article tap does; its content is fetched. */
    private ArticleFragment openSingle(String folder) throws Exception {
        // Reads the stored article by folder; ads are turned off on this object, which is passed
        // whole in the fragment arguments.
        Article article = ContentStore.getInstance().getArticleByFolder(resolver(), folder);
        article.setAdsDisabled(true);
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putSerializable("ARTICLE", article);
        args.putSerializable("ISSUE", "");
        args.putInt("POS", -1);
        fragment.setArguments(args);
        screen.activity.showFragment(fragment, true, "RelatedArticle", true);
        MainScreen.idle();
        ViewGroup container = fragment.getView().findViewById(R.id.ll_article_paragraph_container);
        // The paragraphs are fetched after the fragment is shown, so the method returns only once
        // a text paragraph exists.
        assertTrue(MainScreen.waitFor(() -> firstText(container) != null));
        return fragment;
    }

    /**
     * Returns the first ParagraphView whose paragraph has no thumbnail, skipping image paragraphs
     * and any other child views; null while no such paragraph has been added.
     */
    private static ParagraphView firstText(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ParagraphView && !((ParagraphView) child).getParagraph().hasThumbnail()) {
                return (ParagraphView) child;
            }
        }
        return null;
    }

    private static String text(ParagraphView view) {
        return ((TextView) view.findViewById(R.id.paragraph_tv_content)).getText().toString();
    }

    @Test
    public void singleArticleIsFetchedStoredAndSwitchesLanguage() throws Exception {
        // Language 1 is set before the article opens, so its first paragraph is drawn in that
        // language from the start.
        screen.activity.setLanguage(1);
        ArticleFragment fragment = openSingle("harbour-cranes");
        ViewGroup container = fragment.getView().findViewById(R.id.ll_article_paragraph_container);

        // The fetched article is stored locally as three paragraphs.
        assertEquals(3, ContentStore.getInstance().getParagraphs(resolver(), "harbour-cranes").size());
        // The shown text is passed as the message, so a failure prints what was actually
        // displayed.
        assertTrue(text(firstText(container)), text(firstText(container)).startsWith("在集装箱港口"));

        screen.activity.setLanguage(0);
        // refreshLanguage is called after setLanguage(0) to redraw the paragraphs already shown,
        // after which the English opening is expected.
        fragment.refreshLanguage();
        MainScreen.idle();
        assertTrue(text(firstText(container)), text(firstText(container)).startsWith("At the container port"));
    }

    @Test
    public void highlightIsStoredDrawnSyncedAndRecalledAfterLogin() throws Exception {
        ArticleFragment fragment = openSingle("harbour-cranes");
        ParagraphView paragraph = firstText((ViewGroup) fragment.getView().findViewById(R.id.ll_article_paragraph_container));
        TextView content = paragraph.findViewById(R.id.paragraph_tv_content);
        // The custom selection callback is the highlight menu; calling it directly skips selecting
        // text on screen.
        ActionMode.Callback menu = content.getCustomSelectionActionModeCallback();

        // Not logged in: the register screen is offered instead.
        menu.onActionItemClicked(new Mode(), new RoboMenuItem(1));
        // Item 1 while logged out stores nothing and shows filterScreen instead.
        assertEquals(View.VISIBLE, fragment.filterScreen.getVisibility());
        assertEquals(0, ContentStore.getInstance().getAllHighlights(resolver()).size());

        String token = StandIn.signIn();
        // signIn stores only tokens, so user_logged is set by hand for the article to treat the
        // reader as logged in.
        AppPreferences.getPreferences().edit().putBoolean("user_logged", true).commit();
        menu.onActionItemClicked(new Mode(), new RoboMenuItem(1));
        assertEquals(1, ContentStore.getInstance().getAllHighlights(resolver()).size());
        // One stored highlight, the started flag set, and exactly one background colour span drawn
        // over the text.
        assertTrue(AppPreferences.getPreferences().getBoolean(AppPreferences.highlightStartedKey, false));
        android.text.Spanned shown = (android.text.Spanned) content.getText();
        assertEquals(1, shown.getSpans(0, shown.length(), android.text.style.BackgroundColorSpan.class).length);

        // Leaving the article (its onStop) sends the changed highlights to the reader's account.
        screen.back();
        assertTrue(MainScreen.waitFor(() -> highlightedOnServer(token) == 1));

        // Item 4 on the same callback removes the highlight from the local store again.
        menu.onActionItemClicked(new Mode(), new RoboMenuItem(4));
        assertEquals(0, ContentStore.getInstance().getAllHighlights(resolver()).size());
    }

    /**
     * The login dialog that the highlight prompt of the pager's page opens, with the article
     * opened from the contents list: its language icon switches the app's language, signing in
     * keeps it, and the passage is then marked and synced.
     */
    @Test
    public void signingInFromTheHighlightPromptKeepsTheLanguageItsIconChose() throws Exception {
        ListView latest = screen.activity.findViewById(R.id.tocSectionFragment_listview);
        // Header views come first in the adapter, so the header count is the position of the first
        // article row.
        int row = latest.getHeaderViewsCount();
        // performItemClick with that row's view opens the pager, as a tap on the row would.
        latest.performItemClick(latest.getAdapter().getView(row, null, latest), row, latest.getAdapter().getItemId(row));
        ArticleFragment2 page = screen.shownPage();
        ActionMode.Callback menu = ((TextView) firstText(container(page)).findViewById(R.id.paragraph_tv_content))
                .getCustomSelectionActionModeCallback();
        menu.onActionItemClicked(new Mode(), new RoboMenuItem(1));
        // Item 1 on the logged-out page shows registerScreen; its confirm button opens the dialog
        // tagged LoginDialog.
        page.registerScreen.findViewById(R.id.btnConfirm).performClick();
        MainScreen.idle();
        View login = screen.activity.getSupportFragmentManager().findFragmentByTag("LoginDialog").getView();

        login.findViewById(R.id.loginRegisterFragment_iv_language).performClick();
        MainScreen.idle();
        // The dialog's language icon stores language 1 before any login.
        assertEquals(1, AppPreferences.getPreferences().getInt(AppPreferences.langKey, -1));

        ((TextView) login.findViewById(R.id.loginRegisterFragment_et_email)).setText("reader@example.com");
        ((TextView) login.findViewById(R.id.loginRegisterFragment_et_password)).setText("reader123");
        login.findViewById(R.id.loginRegisterFragment_b_loginRegister).performClick();
        // The login goes over the network, so user_logged is awaited; idle then lets the page
        // redraw.
        assertTrue(MainScreen.waitFor(() -> AppPreferences.getPreferences().getBoolean("user_logged", false)));
        MainScreen.idle();
        assertEquals(1, AppPreferences.getPreferences().getInt(AppPreferences.langKey, -1));
        String shown = text(firstText(container(page)));
        // The language chosen in the dialog survives the login, and the page's first paragraph now
        // starts with a Han character.
        assertEquals(shown, Character.UnicodeScript.HAN, Character.UnicodeScript.of(shown.codePointAt(0)));

        // The same callback, now logged in, stores the highlight, and leaving the page sends it to
        // the account.
        menu.onActionItemClicked(new Mode(), new RoboMenuItem(1));
        assertEquals(1, ContentStore.getInstance().getAllHighlights(resolver()).size());
        screen.back();
        // The token is read back from the service, where the login stored it.
        assertTrue(MainScreen.waitFor(() -> highlightedOnServer(AppPreferences.getService().getString("auth_token")) == 1));
    }

    private static ViewGroup container(Fragment fragment) {
        return fragment.getView().findViewById(R.id.ll_article_paragraph_container);
    }

    @Test
    public void longPressOnAParagraphOpensTheHighlightMenu() throws Exception {
        ArticleFragment fragment = openSingle("harbour-cranes");
        ParagraphView paragraph = firstText(container(fragment));
        TextView content = paragraph.findViewById(R.id.paragraph_tv_content);

        // A finger held on the paragraph's first word, then lifted.
        long down = SystemClock.uptimeMillis();
        touch(content, MotionEvent.ACTION_DOWN, down);
        // idleFor advances the main looper's clock past the long-press timeout while the finger is
        // still down, so the long press fires before the lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // ACTION_UP reuses the same down time, so both events belong to one gesture.
        touch(content, MotionEvent.ACTION_UP, down);
        MainScreen.idle();

        // The long press must select text and start the paragraph's action mode, whose menu holds
        // item 1.
        assertTrue("no text selected", content.hasSelection());
        assertNotNull("no highlight menu", paragraph.actionMode);
        assertNotNull(paragraph.actionMode.getMenu().findItem(1));
    }

    private static void touch(TextView view, int action, long down) {
        // Touches 2 px inside the text's padding, with meta state 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                view.getTotalPaddingLeft() + 2, view.getTotalPaddingTop() + 2, 0);
        // Marked as touchscreen input so the text view handles it as a finger.
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        view.dispatchTouchEvent(event);
        // Handed back to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    /** The reader's highlighted articles, as the app fetches them from the account after a login. */
    private static int highlightedOnServer(String token) {
        try {
            // execute runs synchronously on the calling thread; an IOException is rethrown
            // unchecked, so callers, including waitFor lambdas, need no throws clause.
            return new ArticleRepository().fetchUserHighlights(StandIn.USER_ID, token, "android", "").execute().body().getData().size();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void swipingGoesFromArticleToAdvertToTheNextArticle() throws Exception {
        // The advert manifest and archives, as the start screen's check fetches them.
        CheckAdvertsUpdatedService.startCheck(RuntimeEnvironment.getApplication(), true);
        // Runs the work the advert check scheduled, so the adverts are stored before the pager
        // builds its pages.
        StartHost.runJobs();
        Bundle args = new Bundle();
        args.putString("id_article", "harbour-cranes");
        args.putBoolean("isTabLatestArticles", true);
        screen.activity.showRelatedArticle(args);
        ArticleParentFragment parent = (ArticleParentFragment) screen.top();
        ViewPager pager = parent.getView().findViewById(R.id.articles_pager);
        PagerAdapter adapter = pager.getAdapter();

        int advert = -1;
        // Moves the pager to each page in turn and stops at the first advert; moving there first
        // lets the adapter create the page before instantiateItem looks it up.
        for (int i = 0; i < adapter.getCount() && advert < 0; i++) {
            pager.setCurrentItem(i);
            MainScreen.idle();
            if (adapter.instantiateItem(pager, i) instanceof AdFragment) {
                advert = i;
            }
        }
        // The advert must have an article page on both sides, so it can be neither the first page
        // nor the last.
        assertTrue("an advert page", advert > 0 && advert < adapter.getCount() - 1);
        Object before = adapter.instantiateItem(pager, advert - 1);
        Object after = adapter.instantiateItem(pager, advert + 1);
        assertTrue(before instanceof ArticleFragment2);
        assertTrue(after instanceof ArticleFragment2);
        pager.setCurrentItem(advert + 1);
        MainScreen.idle();
        assertNotSame(before, after);
        // Swiping on from the advert must land on a different article page whose view has been
        // created.
        assertNotNull(((ArticleFragment2) after).getView());
    }

    /** The text selection's action mode, as the framework hands it to the menu callback. */
    private static class Mode extends ActionMode {
        /**
         * A minimal ActionMode whose setters do nothing and whose getters return null; it only
         * fills the mode argument of onActionItemClicked.
         */
        @Override public void setTitle(CharSequence title) { }
        @Override public void setTitle(int resId) { }
        @Override public void setSubtitle(CharSequence subtitle) { }
        @Override public void setSubtitle(int resId) { }
        @Override public void setCustomView(View view) { }
        @Override public void invalidate() { }
        @Override public void finish() { }
        @Override public Menu getMenu() { return null; }
        @Override public CharSequence getTitle() { return null; }
        @Override public CharSequence getSubtitle() { return null; }
        @Override public View getCustomView() { return null; }
        @Override public MenuInflater getMenuInflater() { return null; }
    }
}

/*
 * Drives the My articles and My highlights screens through a MainScreen that setUp opens and
 * tearDown stops. Each test first seeds state: bookmarks through the offline manager, or
 * highlights through ContentStore. It then opens the screen from the TOC header and waits in page
 * for the pager's child fragment to get a view. Finally it taps a row and checks the container's
 * top fragment and the Article that opened reads from its arguments.
 */
package app.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.StartHost;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.Highlight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import app.database.ContentStore;
import app.model.Article;
import app.model.UserActions;

/** My articles (bookmarks) and My highlights, opened from the TOC header. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.JobHost.class)
public class MyArticlesFragmentTest {
    private MainScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = MainScreen.open();
    }

    @After
    public void tearDown() {
        screen.close();
    }

    /** A page of My articles, once the pager has laid its pages out. */
    private <T extends Fragment> T page(Class<T> cls) throws Exception {
        // The parent is read once, and pages are searched for recursively through its child
        // fragment manager by MainScreen.find.
        Fragment parent = screen.top();
        // A pager page may not exist, or may have no view, until the pager has laid out. The
        // wait's result is not asserted, so a timeout shows up as a null return to the caller.
        MainScreen.waitFor(() -> {
            T page = MainScreen.find(parent.getChildFragmentManager(), cls);
            return page != null && page.getView() != null;
        });
        return MainScreen.find(parent.getChildFragmentManager(), cls);
    }

    private static Article opened(Fragment fragment) {
        // The opened article travels as a Serializable under the ARTICLE argument key. A fragment
        // without arguments makes this throw.
        return (Article) fragment.getArguments().getSerializable("ARTICLE");
    }

    @Test
    public void bookmarkedArticlesAreListedAndATapOpensOne() throws Exception {
        // The reader bookmarked one article of the stored issue earlier.
        UserActions actions = UserActions.empty();
        actions.getBookmarks().add("bees-that-count");
        // This is installed before the screen opens, so the list is built from this single
        // bookmark and its count settles at exactly 1.
        TEBApplication.getInstance().setOfflineManager(actions);

        screen.toc().openHighlights();
        MyArticlesFragment articles = page(MyArticlesFragment.class);
        ListView list = articles.getView().findViewById(R.id.myarticles_lv_myarticles);
        assertTrue(MainScreen.waitFor(() -> list.getAdapter().getCount() == 1));

        // performItemClick needs a row view, so one is built from the adapter for position 0 and
        // passed with its id. This reaches the list's item click listener without a layout pass.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));

        Fragment article = screen.top();
        assertTrue(article instanceof ArticleFragment);
        assertEquals("bees-that-count", opened(article).getFolder());
    }

    /** Stores the highlights and opens their tab; harbour-cranes is stored without its section. */
    private MyHighlightsFragment highlightsTab(Highlight... highlights) throws Exception {
        ContentStore store = ContentStore.getInstance();
        for (Highlight highlight : highlights) {
            store.insertHighlight(highlight);
        }
        // The stored highlights are applied through the resolver before harbour-cranes is changed
        // and the screen reads them.
        store.applyPendingOperations(TEBApplication.getInstance().getContentResolver());
        // Stored without its section, as articles known only from a highlight are.
        ContentValues noSection = new ContentValues();
        noSection.put("section_id", "");
        store.updateArticleValues("harbour-cranes", noSection);

        screen.toc().openHighlights();
        MyHighlightsFragment page = page(MyHighlightsFragment.class);
        ((ViewPager) screen.top().getView().findViewById(R.id.pager)).setCurrentItem(1);
        MainScreen.idle();
        return page;
    }

    @Test
    public void highlightsFilteredByLanguageAndATapFetchesAnArticleStoredWithoutSection() throws Exception {
        // These are two highlights on two articles, and both are listed before filtering. After
        // the Chinese checkbox is toggled, only harbour-cranes' highlight is expected to remain.
        MyHighlightsFragment highlights = highlightsTab(
                new Highlight(0, 5, "yellow", "harbour-cranes", "h1", 0, "0", 0, "Cranes", Calendar.getInstance()),
                new Highlight(0, 2, "cyan", "night-markets", "h2", 0, "0", 1, "夜市", Calendar.getInstance()));
        Fragment parent = screen.top();
        RecyclerView list = highlights.getView().findViewById(R.id.my_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());

        // The language button sits in the parent's header, but the filter panel it shows belongs
        // to the highlights page's view.
        parent.getView().findViewById(R.id.myarticles_iv_language).performClick();
        View filter = highlights.getView().findViewById(R.id.articleFragment_tls_languagescreen);
        assertEquals(View.VISIBLE, filter.getVisibility());
        filter.findViewById(R.id.relCheckBoxChinese).performClick();
        filter.findViewById(R.id.btnConfirm).performClick();
        MainScreen.idle();

        assertEquals(View.GONE, filter.getVisibility());
        RecyclerView filtered = highlights.getView().findViewById(R.id.my_recycler_view);
        assertEquals(1, filtered.getAdapter().getItemCount());
        // The filtered RecyclerView may bind its first holder only on a later layout pass, so the
        // tap waits for it.
        MainScreen.waitFor(() -> filtered.findViewHolderForAdapterPosition(0) != null);
        filtered.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linHighLightItem).performClick();

        // screen.top() declares Exception, which a BooleanSupplier cannot throw, so it is rethrown
        // as an AssertionError that fails the test.
        assertTrue(MainScreen.waitFor(() -> {
            try {
                return screen.top() instanceof ArticleFragment;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        Article article = opened(screen.top());
        assertEquals("harbour-cranes", article.getFolder());
        // harbour-cranes was stored without its section, so business must come from fetching the
        // article at tap time.
        assertEquals("business", article.getSectionId());
    }

    @Test
    public void leavingBeforeAHighlightsArticleArrivesStoresItWithoutOpeningIt() throws Exception {
        MyHighlightsFragment highlights = highlightsTab(
                new Highlight(0, 5, "yellow", "harbour-cranes", "h1", 0, "0", 0, "Cranes", Calendar.getInstance()));
        RecyclerView list = highlights.getView().findViewById(R.id.my_recycler_view);
        MainScreen.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linHighLightItem).performClick();
        screen.back();

        // Going back straight after the tap leaves the fetch running with the screen gone. The
        // fetched article must still reach the store with section business.
        assertTrue(MainScreen.waitFor(() -> "business".equals(
                ContentStore.getInstance().getArticle(TEBApplication.getInstance().getContentResolver(), "harbour-cranes", true).getSectionId())));
        MainScreen.idle();
        // After a final idle, the fetch has finished and no ArticleFragment was pushed on top.
        assertFalse(screen.top() instanceof ArticleFragment);
    }
}

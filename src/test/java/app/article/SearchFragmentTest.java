/*
 * Exercises the search screens opened from the TOC header, using the stored issue and the content
 * server that MainScreen starts for each test. Keyword search goes through SearchFragment's
 * SearchView, and the month filter goes through a dialog of year and month lists. In both cases a
 * result row is tapped through tap, and the ArticleParentFragment on top is checked for the
 * article id and the keyword or filter argument it was given.
 */
package app.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.StartHost;
import com.priraro.hummingbird.TEBApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.database.ContentStore;

/** Keyword search and the month filter, both opened from the TOC header. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.JobHost.class)
public class SearchFragmentTest {
    private MainScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = MainScreen.open();
    }

    @After
    public void tearDown() {
        screen.close();
    }

    private static RecyclerView results(Fragment fragment) {
        return fragment.getView().findViewById(R.id.searchview_rv);
    }

    /** Taps the row at position as a reader does, once the list has laid it out. */
    private static void tap(RecyclerView list, int position) throws Exception {
        // Scrolling first makes the RecyclerView bind the row even when it is off screen. The wait
        // covers the layout pass that creates its holder, and idle lets the click's fragment
        // transaction commit before the caller reads the top fragment.
        list.scrollToPosition(position);
        MainScreen.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        MainScreen.idle();
    }

    @Test
    public void keywordSearchListsHitsAndATapOpensTheStoredArticle() throws Exception {
        screen.toc().openSearch();
        Fragment search = screen.top();
        assertTrue(search instanceof SearchFragment);

        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery("cranes", true);
        RecyclerView list = results(search);
        // Hits arrive asynchronously, so the count is polled until it is above zero.
        assertTrue(MainScreen.waitFor(() -> list.getAdapter().getItemCount() > 0));
        tap(list, 0);

        Fragment article = screen.top();
        assertTrue(article instanceof ArticleParentFragment);
        assertEquals("harbour-cranes", article.getArguments().getString("id_article"));
        assertEquals("cranes", article.getArguments().getString("searchKeyword"));
        // Opening a hit stores the article, so it can be looked up by folder afterwards.
        assertNotNull(ContentStore.getInstance().getArticleByFolder(TEBApplication.getInstance().getContentResolver(), "harbour-cranes"));
    }

    @Test
    public void tooShortLatinKeywordIsNotSent() throws Exception {
        screen.toc().openSearch();
        Fragment search = screen.top();

        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery("a", true);

        // A one-letter query shows the minimum-length message without any wait, and the result
        // list stays empty.
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.no_results_parent_layout).getVisibility());
        assertEquals(search.getString(R.string.search_min_char_message),
                ((TextView) search.getView().findViewById(R.id.no_results_textview)).getText().toString());
        assertEquals(0, results(search).getAdapter().getItemCount());
    }

    @Test
    public void filterByYearAndMonthListsThatMonthsArticles() throws Exception {
        screen.toc().openFilter();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView years = sheet.findViewById(R.id.filter_rv_years);
        RecyclerView months = sheet.findViewById(R.id.filter_rv_months);
        // This lets the dialog's lists lay out before their rows are tapped.
        MainScreen.idle();

        // Newest year first.
        int year2024 = Calendar.getInstance().get(Calendar.YEAR) - 2024;
        // Years run newest first, so 2024 sits at the current year minus 2024. For example, in
        // 2026 it is position 2, after 2026 and 2025.
        tap(years, year2024);
        assertEquals("2024", ((TextView) years.findViewHolderForAdapterPosition(year2024).itemView
                .findViewById(R.id.tv_item_title)).getText().toString());
        // Month position 2 is expected to give the filter keyword 03-2024, and picking a month
        // closes the sheet.
        tap(months, 2);

        assertFalse(sheet.isShowing());
        Fragment filter = screen.top();
        assertTrue(filter instanceof SearchFilterFragment);
        RecyclerView list = results(filter);
        // Exactly two stored articles fall in that month, and seed-libraries is listed first.
        assertTrue(MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 2));

        tap(list, 0);
        Fragment article = screen.top();
        assertTrue(article instanceof ArticleParentFragment);
        assertEquals("seed-libraries", article.getArguments().getString("id_article"));
        assertEquals("03-2024", article.getArguments().getString("filterKeyword"));
    }
}

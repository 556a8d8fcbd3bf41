/*
 * Shows the articles of one table-of-contents section as a ListView over a Cursor. The list has a
 * transparent header spacer, and a tap on a row opens the article. setData must run before
 * onCreateView, because the cursor and section color key it stores are used when the adapter and
 * bottom bar are built. Later calls move an existing adapter to the new cursor. Scrolling reports
 * an approximate pixel offset and idle events to a ScrollListener. When the page state is 1, the
 * host's audio fragment is shown or hidden depending on whether the last row is visible. onResume
 * redraws the rows when the language index has changed since the adapter last drew them.
 */
package app.article;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.utils.AppUtils;

import app.base.BaseActivity2;
import app.model.Rubric;
import app.toc.TocAdapter2;

public class TocSectionFragment extends Fragment {

    /**
     * Cleared when the view is created or destroyed, and set in onResume. It is read only by
     * callers through isLoaded.
     */
    private boolean loaded;

    private Context context;
    private Cursor cursor;
    private ListView listView;
    private View rootView;
    private TocAdapter2 adapter;
    private View bottomView;
    /**
     * Key passed to AppUtils.getHexColor to color the bottom bar. It stays 0 if setData has not
     * run before onCreateView.
     */
    private int sectionColorKey;
    private Rubric section;
    private ScrollListener scrollListener;
    /**
     * Language index the adapter last drew with. onResume compares it with the current index to
     * decide on a refresh.
     */
    private int lastSetting;
    private boolean latestTab;

    public static TocSectionFragment newInstance(boolean latestTab) {
        final TocSectionFragment fragment = new TocSectionFragment();
        final Bundle args = new Bundle();
        args.putBoolean("isTabLatestArticles", latestTab);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Converts density-independent pixels using the display density, and the result is truncated
     * to an int. For example, 416 dp at density 2.0 gives 832 px.
     */
    private static int dpToPx(int dp, DisplayMetrics displayMetrics) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Saves the data shown by this section.
     *
     * @param cursor A cursor of Articles
     * @param isLatestArticles Boolean flag to indicate "Latest articles" tab
     * @param sectionColorKey Key to get Section color.
     * @param section Current section.
     */
    public void setData(Cursor cursor, boolean isLatestArticles, int sectionColorKey, Rubric section) {
        this.cursor = cursor;
        // A list already shown moves to the new cursor before the caller closes the old one.
        if (adapter != null) {
            adapter.swapCursor(cursor);
        }
        this.latestTab = isLatestArticles;
        this.sectionColorKey = sectionColorKey;
        this.section = section;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Needs the adapter, so it may only run after onCreateView. Storing the index first keeps the
     * next onResume from refreshing again.
     */
    public void refreshAdapter() {
        lastSetting = BaseActivity2.getLanguageIndex();
        adapter.notifyDataSetChanged();
    }

    public void openArticle(String articleFolder) {
        final ArticleParentFragment fragment = new ArticleParentFragment();
        final Bundle args = new Bundle();
        args.putString("id_article", articleFolder);
        args.putSerializable("SECTION", section);
        args.putSerializable("ISSUE", "");
        args.putBoolean("isTabLatestArticles", latestTab);
        fragment.setArguments(args);
        // The result target is the grandparent fragment with request code 201, so the opened
        // article reports back two levels up and not to this fragment.
        fragment.setTargetFragment(getParentFragment().getParentFragment(),
                201);

        if (getParentFragment() != null) {
            ((TocFragment) getParentFragment()).dismissFilterDialog();
        }

        // When the page state is 1, the audio fragment is shown again before the article opens, as
        // the list may have hidden it.
        if (((BaseActivity) context).getPageState() == 1) {
            ((BaseActivity) context).showAudioFragment();
        }

        ((BaseActivity) getActivity()).showFragment(fragment, false,
                "ArticleParentFragment", true);
    }

    public void saveScrollPosition(final boolean isOrientationChange) {
        // Runs only for the visible page, or during an orientation change. Hidden pages in the
        // pager do not overwrite the saved position.
        if (getUserVisibleHint() || isOrientationChange) {
            if ((listView != null)) {
                View firstVisibleView = listView.getChildAt(0);
                if (firstVisibleView != null) {
                    // Treats every row as being as tall as the first visible child. With the
                    // child's top at -50, first visible position 3 and a child height of 200, the
                    // offset is 50 + 600 = 650.
                    final int scrollPosition = -firstVisibleView.getTop()
                            + listView.getFirstVisiblePosition() * firstVisibleView.getHeight();
                    if (scrollListener != null) {
                        scrollListener.onScrollPositionChanged(listView.getFirstVisiblePosition(),
                                scrollPosition);
                    }
                }
            }
        }
    }

    public void setAdapterFlag(boolean isLatest) {
        if (adapter != null) {
            adapter.setLatestOnly(isLatest);
        }
    }

    public void setScrollListener(final ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void checkLastItemVisible() {
        if (listView != null) {
            // getCount includes the header row, so the comparison checks the true last row. Hiding
            // the audio fragment there keeps the last article in view.
            if (listView.getCount() - 1 == listView.getLastVisiblePosition()) {
                ((BaseActivity) context).hideAudioFragment();
            } else {
                ((BaseActivity) context).showAudioFragment();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.toc_section_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.tocSectionFragment_listview);
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        listView.setVerticalScrollBarEnabled(false);
        bottomView = rootView.findViewById(R.id.tocSectionFragment_viewBottom);
        latestTab = getArguments().getBoolean("isTabLatestArticles");
        // The transparent header of 416 dp pushes the first article down. It takes position 0 in
        // the list, so click positions and counts include it.
        final LinearLayout headerLayout = (LinearLayout) inflater.inflate(R.layout.toc_body_header_layout, null, false);
        headerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                dpToPx(416, getResources().getDisplayMetrics())));
        headerLayout.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        listView.addHeaderView(headerLayout);

        // Parses the section color as a hex string and relies on a sectionColorKey set by an
        // earlier setData.
        bottomView.setBackgroundColor(Color.parseColor(AppUtils.getHexColor(sectionColorKey)));
        // Builds the adapter on the cursor stored by setData. A null cursor leaves the list on its
        // empty view until setData swaps a cursor in.
        adapter = new TocAdapter2(getContext(), cursor, true);
        adapter.setLatestOnly(latestTab);
        adapter.setAudioEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Adapter adapter = parent.getAdapter();
                // The parent adapter wraps the header, and the header was added without data, so a
                // tap on it yields null and is ignored. A row cursor is moved to the tapped row,
                // and the row's article_folder column is what opens the article.
                final Cursor cursor = (Cursor) adapter.getItem(position);
                if (cursor != null) {
                    openArticle(cursor.getString(
                            cursor.getColumnIndexOrThrow("article_folder")));
                }
            }
        });
        listView.setAdapter(adapter);
        lastSetting = BaseActivity2.getLanguageIndex();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // State 0 is AbsListView's idle state. scrollListener is used here without a null
                // check, so it must be set before the visible list stops scrolling.
                if (getUserVisibleHint() && scrollState == 0) {
                    scrollListener.onScrollIdle();
                    if (((BaseActivity) context).getPageState() == 1) {
                        checkLastItemVisible();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
                // Every scroll reports the position again. saveScrollPosition itself ignores pages
                // that are not visible.
                saveScrollPosition(false);
            }
        });

        // A new view is not loaded until the next onResume sets the flag.
        loaded = false;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loaded = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!loaded) {
            loaded = true;
        }
        // Catches a language change made while this page was away and redraws the rows in the new
        // language.
        if (lastSetting != app.base.BaseActivity2.getLanguageIndex()) {
            refreshAdapter();
        }
    }

    public void onScrollChanged(int firstVisibleItem, int visibleItemCount) {
    }

    /**
     * Receives the list's scroll position and scroll-idle events.
     */
    public interface ScrollListener {
        void onScrollPositionChanged(final int firstVisible, final int scrollY);

        void onScrollIdle();
    }

}

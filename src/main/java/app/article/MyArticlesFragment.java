/*
 * Lists bookmarked articles that a CursorLoader fetches, and opens the one the reader taps.
 * onCreateView builds the list and adapter first, then starts loader 0. onCreateLoader builds a
 * selection from the offline manager's bookmark folders, and onLoadFinished hands each cursor to
 * the adapter and shows or hides the empty view. A tap turns the adapter's cursor row into an
 * Article and pushes an ArticleFragment through the hosting BaseActivity. showEmptyState,
 * refreshList and dismissDialogs are public entry points, and the first two use fields that only
 * initViews sets.
 */
package app.article;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.database.ECProvider;

import app.analytics.AnalyticsTracker;
import app.database.ProjectionMaps;
import app.dialogs.LoginFragment;
import app.dialogs.SubscribeFragment;
import app.model.Article;
import app.toc.TocAdapter2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyArticlesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener {
    private ListView listView;
    /**
     * Set in initViews and fed cursors only by the loader callbacks; onLoaderReset clears it with
     * null.
     */
    private TocAdapter2 adapter;
    private TextView emptyView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_my_articles, container, false);
        // Views are built before the loader work below, because onLoadFinished and onLoaderReset use adapter and
        // emptyView.
        initViews(view);
        // Loader id 0 is the only loader here, and initLoader reuses an existing loader with that
        // id, so a recreated view gets the last cursor again through onLoadFinished instead of a
        // fresh query.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.myarticles_lv_myarticles);
        emptyView = (CustomTextView) view.findViewById(android.R.id.empty);
        listView.setVerticalScrollBarEnabled(false);
        // Starts with no cursor. Rows appear only once onLoadFinished passes one to the adapter.
        adapter = new TocAdapter2(getActivity(), null, true);
        adapter.setAudioEnabled(false);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AnalyticsTracker.getInstance().trackNotebookArticleOpen(TEBApplication.getInstance().getApplicationContext());
                // The adapter item is cast to a Cursor and converted to an Article from that row.
                Article article = Article.fromCursor((Cursor) parent.getAdapter().getItem(position));
                openArticleDetail(article);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // folders stays null when there is no offline manager, which leads to the '-1' branch
        // below.
        ArrayList<String> folders = null;
        if(TEBApplication.getInstance().getOfflineManager() != null) {
            folders = TEBApplication.getInstance().getOfflineManager().getBookmarks();
        }
        String selectionClause = "";
        if (folders != null && !folders.isEmpty()){

            // Each folder becomes one equality test joined by OR; folders [a, b] give
            // article_folder='a' OR article_folder='b'.
            for (int i = 0; i < folders.size(); i++) {
                if(0 == i) {
                    selectionClause += "article_folder='" + folders.get(i) + "'";

                } else {
                    selectionClause += " OR article_folder='" + folders.get(i) + "'";
                }
            }
        } else {
            // With no bookmarks the selection names folder '-1', so the query still has a
            // non-empty clause.
            selectionClause = "article_folder='-1'";
        }
        // The URI is the article table URI with a rawQuery path segment appended. Selection args
        // are null because the folder values are written into the clause, and rows come newest
        // publication_date first.
        Loader<Cursor> loader = new CursorLoader(TEBApplication.getInstance(),
                Uri.parse(ECProvider.ARTICLE_TABLE_URI  + File.separator+"bookmark_article_rawQuery"),
                ProjectionMaps.articleColumns(),
                selectionClause,
                null,
                "publication_date DESC");
        return loader;
    }

    /**
     * Passes the article with POS -1 and shows it under tag RelatedArticle, the same arguments
     * MyHighlightsFragment.openArticle builds.
     */
    public void openArticleDetail(Article explainerArticle) {
        Fragment articleFragment = new ArticleFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARTICLE", explainerArticle);
        bundle.putInt("POS", -1);
        articleFragment.setArguments(bundle);

        ((BaseActivity) getActivity()).showFragment(articleFragment, false, "RelatedArticle", true);
    }

    /**
     * Changes only the text. Whether emptyView is visible is decided in onLoadFinished.
     */
    public void showEmptyState() {
        emptyView.setText(R.string.setting_empty_myarticles);
        adapter.notifyDataSetChanged();
    }

    /**
     * Redraws from the cursor the adapter already holds; the loader is not restarted.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor shows emptyView and is also handed to the adapter, replacing earlier
        // rows. A null cursor takes the else branch, hiding emptyView and passing null.
        if(cursor != null && cursor.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            adapter.swapCursor(cursor);
        } else {
            emptyView.setVisibility(View.GONE);
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the cursor the loader is releasing, so the adapter stops reading it.
        adapter.swapCursor(null);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    /**
     * Dismisses each SubscribeFragment or LoginFragment among this fragment's child fragments and
     * leaves other children open.
     */
    public void dismissDialogs() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for(Fragment fragment : fragments){
            if(fragment instanceof SubscribeFragment || fragment instanceof LoginFragment){
                DialogFragment dialogFragment = (DialogFragment) fragment;
                dialogFragment.dismiss();
            }
        }
    }
}

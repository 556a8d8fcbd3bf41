/*
 * Article search screen. Submitting a query checks the network, ignores empty text, and for
 * Latin-script text needs at least two characters. Valid queries are sent through
 * ArticleRepository asynchronously, and the results go into a TocAdapter. Tapping a result makes
 * sure the article is in the local ContentStore, records analytics, and asks the host activity to
 * open it with search-flow extras. The articles list is shared by the network callback,
 * clearResults and onItemClick; positions in the adapter index into it.
 */
package app.article;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.NetworkBootReceiver;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.model.json.ArticleJson;
import com.priraro.hummingbird.model.json.SearchResultJson;
import com.priraro.hummingbird.utils.AppUtils;

import app.analytics.AnalyticsTracker;
import app.base.BaseActivity2;
import app.database.ContentStore;
import app.model.Article;
import app.toc.TocAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import network.api.ArticleRepository;

import java.util.List;

import timber.log.Timber;

public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener,
        View.OnClickListener, TocAdapter.OnItemClickListener {

    private String query;
    private RecyclerView resultsList;
    private TocAdapter resultsAdapter;
    private ProgressBar progressBar;
    private RelativeLayout noResultsLayout;
    /**
     * Latest result list from the server; onItemClick uses adapter positions as indexes into it,
     * so it must match what the adapter shows.
     */
    private List<ArticleJson> articles;
    private CustomTextView noResultsText;

    private Context context;
    private ImageView backButton;

    private SearchView searchView;




    //******************************************************************************************
    //***************************************** Callbacks **************************************

    @Override
    public boolean onQueryTextChange(String s) {
        // Clearing the search box empties the results and hides the message; returning false keeps
        // SearchView's default handling.
        if (TextUtils.isEmpty(s)) {
            clearResults();
            showNoResults(false, "");
        }
        return false;
    }


    // ****************************************************
    // Interface Implementations
    // ****************************************************

    @Override
    public void onItemClick(int position) {

        if (resultsAdapter != null) {
            // The result is looked up locally by id: if absent it is saved through the adapter; if
            // stored with an empty section id it is updated instead.
            String articleId = articles.get(position).getArticleId();
            Article dbArticle = resultsAdapter.findArticle(articleId);
            Article article = articles.get(position).getOldArticle();
            if (dbArticle == null) {
                resultsAdapter.saveArticle(article);
            } else if (dbArticle.getSectionId().equals("")) {
                ContentStore store = ContentStore.getInstance();
                Article retrieved = articles.get(position).getOldArticle();
                // The stored copy is replaced by the search result marked with ads disabled and
                // not visible, and the change is written through the content resolver.
                retrieved.setAdsDisabled(true);
                retrieved.setVisible(false);
                store.updateArticle(retrieved);
                try {
                    store.applyPendingOperations(TEBApplication.getInstance().getContentResolver());
                } catch (Exception e) {
                    // A failed write is only logged; navigation to the article still goes ahead.
                    Timber.e("Error applying changes: " + e.toString());
                }
            }

            // Subscribers report "en/cn" as the language, everyone else the device locale code.
            AnalyticsTracker.getInstance().trackSearchResultSelect(TEBApplication.getInstance().getApplicationContext(),
                    article, query,
                    String.valueOf(resultsAdapter.getItemCount()),
                    BaseActivity2.isSubscribed() ? "en/cn" : AppUtils.getLocaleCode(false));
            // The host reads these keys to open the article in search flow and to know the keyword
            // that found it.
            Bundle dataBundle = new Bundle();
            dataBundle.putString("id_article", articles.get(position).getArticleId());
            dataBundle.putBoolean("searchFlow", true);
            dataBundle.putString("searchKeyword", query);
            ((BaseActivity) context).showRelatedArticle(dataBundle);

        }
    }


    //****************************************************************************************
    //*********************************** Private Methods *************************************

    private void searchRemote(String query, boolean latinOnly) {
        // The progress bar stays visible until either Retrofit callback hides it.
        progressBar.setVisibility(View.VISIBLE);
        ArticleRepository ar = new ArticleRepository();
        ar.search(query, latinOnly)
                .enqueue(new Callback<SearchResultJson>() {
                    @Override
                    public void onResponse(Call<SearchResultJson> call,
                                           Response<SearchResultJson> response) {
                        progressBar.setVisibility(View.GONE);
                        if (response.isSuccessful()) {
                            if (response.body().getSuccess()) {
                                articles = response.body().getArticleList();
                                // The adapter is null after onDetach, so a response that arrives
                                // after detaching updates nothing on screen.
                                if (resultsAdapter != null) {
                                    resultsAdapter.setArticles(articles);
                                }
                            } else {
                                // A response the server marks unsuccessful shows the server's
                                // message in the current language; an HTTP error or network
                                // failure shows the generic failure text.
                                showNoResults(true, response.body().getMessageBasedOnLang(BaseActivity2.getLanguageIndex()));
                            }
                        } else {
                            showNoResults(true, TEBApplication.getInstance().getResources().getString(R.string.error_message_failure));
                        }
                    }

                    @Override
                    public void onFailure(Call<SearchResultJson> call, Throwable t) {
                        progressBar.setVisibility(View.GONE);
                        showNoResults(true, TEBApplication.getInstance().getResources().getString(R.string.error_message_failure));

                    }
                });
    }


    private void clearResults() {
        // articles is null before the first successful search, so there is nothing to clear then.
        if (articles != null) {
            if (resultsAdapter != null) {
                articles.clear();
                resultsAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Examples: "12ab" skips the digits and 'a' is Basic Latin, giving true; "3中" gives false; an
     * empty or all-digit string gives true. Spaces and punctuation count as Basic Latin.
     */
    private boolean isBasicLatin(String s) {
        // Digits are skipped; the first other character decides
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c))
                continue;
            Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
            return block == Character.UnicodeBlock.BASIC_LATIN;
        }
        return true;
    }

    private void showNoResults(final boolean show, String message) {
        if (show) {
            noResultsLayout.setVisibility(View.VISIBLE);
            noResultsLayout.setVisibility(View.VISIBLE);
            noResultsText.setText(message);
        } else {
            noResultsLayout.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.GONE);
        }
    }

    // ****************************Life Cycle Callbacks****************************
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The parameter shadows the field; the trimmed text is what gets stored in the field and
        // searched.
        query = query.trim();
        this.query = query;
        searchView.clearFocus();
        clearResults();
        showNoResults(false, "");
        // Offline, the no-internet message is shown. Online, text that is empty after trimming
        // does nothing further.
        if (NetworkBootReceiver.isNetworkAvailable()) {
            if (!TextUtils.isEmpty(query)) {
                if (isBasicLatin(query)) {
                    // Latin queries need two or more characters ("a" shows the minimum-length
                    // message, "ab" searches with latinOnly true); non-Latin queries search at any
                    // length with latinOnly false.
                    if (query.length() > 1) {
                        searchRemote(query, true);
                    } else {
                        showNoResults(true, getString(R.string.search_min_char_message));
                    }
                } else {
                    searchRemote(query, false);
                }

            }
        } else {
            showNoResults(true, getString(R.string.dialog_no_internet_msg));
        }

        // Returning false lets SearchView keep its default submit behaviour.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter was created in onCreate, which runs before this callback.
        resultsAdapter.setListener(this);
        // Set a list manager
        LinearLayoutManager landingLayoutManager = new LinearLayoutManager(context);
        landingLayoutManager.setOrientation(RecyclerView.VERTICAL);
        resultsList.setLayoutManager(landingLayoutManager);

        resultsList.setAdapter(resultsAdapter);

        if (resultsAdapter != null) {
            resultsAdapter.setDotsVisible(true);
        }
        // Keeps the search field expanded instead of collapsing to an icon, then clears and
        // re-requests focus on it.
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(TEBApplication.getInstance().getResources().getString(R.string.search_hint_text));
        searchView.clearFocus();
        searchView.requestFocus();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_back:
                // Hides the soft keyboard before leaving so it does not stay open on the previous
                // screen.
                AppUtils.hideKeyboard((BaseActivity) context);
                ((BaseActivity) context).onBackPressed();
                break;
            default:
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, not in onCreateView, so it uses the context saved in onAttach, which runs
        // first.
        resultsAdapter = new TocAdapter(context, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        resultsList = view.findViewById(R.id.searchview_rv);
        progressBar = view.findViewById(R.id.pBar);
        searchView = view.findViewById(R.id.search_view);
        backButton = view.findViewById(R.id.search_back);
        noResultsLayout = view.findViewById(R.id.no_results_parent_layout);
        noResultsText = view.findViewById(R.id.no_results_textview);

        backButton.setOnClickListener(this);
        searchView.setOnQueryTextListener(this);
        // Reaches SearchView's text field through fixed child indexes of the appcompat layout, so
        // that layout must keep this nesting for the cast to succeed.
        SearchView.SearchAutoComplete searchTextBox = (SearchView.SearchAutoComplete) ((LinearLayout) ((LinearLayout) ((LinearLayout) searchView.getChildAt(0)).getChildAt(2))
                .getChildAt(1)).getChildAt(0);

        searchTextBox.setHintTextColor(getResources().getColor(R.color.eco_black_alpha));
        // Sends this analytics event each time the view is created.
        AnalyticsTracker.getInstance().trackDownloadsScreen(TEBApplication.getInstance().getApplicationContext());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping these references makes a late search response skip the adapter update.
        resultsAdapter = null;
        resultsList = null;
    }


}

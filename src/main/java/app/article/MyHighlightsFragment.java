/*
 * Shows the reader's saved highlights in a RecyclerView, filtered by language. initViews reads
 * three language flags from shared preferences, and buildArticleList queries ContentStore per
 * language code and sets the empty view's visibility before the list backs a new HighlightAdapter.
 * The parent opens the slide-up filter screen through showFilterScreen, and that screen reports
 * back through onFiltersApplied or onCloseRequested; applying rebuilds the list and replaces the
 * adapter. A tapped highlight reaches onActionSelected, which may first fetch the article by
 * folder. openArticle then updates login state and the visible index on the hosting BaseActivity
 * and shows an ArticleFragment.
 */
package app.article;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.customui.MyHighlightFilterScreen;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.Highlight;

import app.analytics.AnalyticsTracker;
import app.database.ContentStore;
import app.model.Article;
import app.model.ArticleResponse;
import app.toc.HighlightAdapter;
import network.api.ArticleRepository;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class MyHighlightsFragment extends Fragment implements AbsListView.OnScrollListener, MyHighlightFilterScreen.HighlightFilterListener, HighlightAdapter.HighlightActionListener {
    private HighlightAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Stored in onAttach and cast to BaseActivity in openArticle, so the host must be a
     * BaseActivity.
     */
    private Context context;
    /**
     * Assigned in initViews; openArticle writes chineseTypeKey through it, so it requires the view
     * to have been created.
     */
    private SharedPreferences preferences;
    private MyHighlightFilterScreen filterScreen;
    private TextView emptyView;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_my_highlights, container, false);
        initViews(view);
        return view;
    }

    /**
     * Resets the empty-state text every time the tab becomes visible, once its view exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // emptyView is null before onCreateView, so a hint that arrives earlier only updates the
        // base fragment state.
        if (isVisibleToUser && emptyView != null) {
            emptyView.setText(getResources().getString(R.string.empty_myhighlights));
        }

    }


    private void initViews(View view) {

        preferences = AppPreferences.getPreferences();
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        filterScreen = (MyHighlightFilterScreen) view.findViewById(R.id.articleFragment_tls_languagescreen);
        filterScreen.setMyHighlightFilterScreenListener(MyHighlightsFragment.this);
        // emptyView must be found before buildArticleList runs on the next line, because that
        // method sets its visibility.
        emptyView = (CustomTextView) view.findViewById(R.id.empty);

        // Missing preference values read as false, which gives an empty list; the parent's pager
        // sets all three to true when it creates this page.
        adapter = new HighlightAdapter(buildArticleList(preferences.getBoolean(AppPreferences.chineseCheckedKey, false),
                preferences.getBoolean(AppPreferences.englishCheckedKey, false), preferences.getBoolean(AppPreferences.engChineseCheckedKey, false)), this);

        recyclerView.setAdapter(adapter);
    }

    // Language codes: 1 and 2 Chinese, 0 English, 3 and 4 bilingual
    private ArrayList<Highlight> buildArticleList(boolean isChinese, boolean isEnglish, boolean isChineseEnglish) {
        ArrayList<Highlight> finalList = new ArrayList<>();

        // With no flag set, no query runs and the list stays empty.
        if(isChinese || isEnglish || isChineseEnglish) {
            // When all three flags are set, one query fetches every highlight instead of one query
            // per language code.
            if(isChinese && isEnglish && isChineseEnglish) {
                List<Highlight> allArticles = getAllArticles();
                for (Highlight article : allArticles) {
                    finalList.add(article);
                }
            } else {
                // Otherwise results are appended in flag order: Chinese (codes 1 then 2), English
                // (0), then bilingual (3 then 4). For example, English plus bilingual queries
                // codes 0, 3 and 4 in that order.
                if (isChinese) {
                    List<Highlight> chineseFullArticles = getArticlesByLanguage(1);
                    for (Highlight article : chineseFullArticles) {
                        finalList.add(article);
                    }

                    List<Highlight> chineseArticles = getArticlesByLanguage(2);
                    for (Highlight article : chineseArticles) {
                        finalList.add(article);
                    }
                }
                if (isEnglish) {
                    List<Highlight> englishArticles = getArticlesByLanguage(0);
                    for (Highlight article : englishArticles) {
                        finalList.add(article);
                    }
                }
                if (isChineseEnglish) {
                    List<Highlight> chineseEnglishFullArticles = getArticlesByLanguage(3);
                    for (Highlight article : chineseEnglishFullArticles) {
                        finalList.add(article);
                    }
                    List<Highlight> chineseEnglishArticles = getArticlesByLanguage(4);
                    for (Highlight article : chineseEnglishArticles) {
                        finalList.add(article);
                    }
                }
            }
        }

        // Visibility is set here, so each rebuild from initViews or onFiltersApplied updates the
        // empty view too.
        if(finalList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        return finalList;
    }

    private List<Highlight> getAllArticles() {
        ContentStore contentStore = ContentStore.getInstance();
        return contentStore.getAllHighlights(TEBApplication.getInstance().getContentResolver());
    }

    private List<Highlight> getArticlesByLanguage(int language) {
        ContentStore contentStore = ContentStore.getInstance();
        // The code is placed in quotes in the where clause; language 2 gives language='2' .
        return contentStore.getHighlightsWhere(TEBApplication.getInstance().getContentResolver(), "language='" + language + "' ");
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    @Override
     public void onCloseRequested(boolean isSelected) {
        // Closing hides the screen without rebuilding the list; isSelected is not read.
        filterScreen.setVisibility(View.GONE);
        filterScreen.setDividerTransparent();
    }

    @Override
    public void onFiltersApplied(boolean chinese, boolean english, boolean chineseEng) {

        filterScreen.setVisibility(View.GONE);
        filterScreen.setDividerTransparent();

        // filterName is only sent to analytics; with no flag checked it stays empty and is still
        // sent.
        String filterName = "";

        // The triple is tested before the pairs, and the pairs before the singles, so english and
        // chinese without dual yields english|chinese and not english.
        if(english && chinese && chineseEng) {
            filterName = "english|chinese|dual";
        } else if (english && chinese) {
            filterName = "english|chinese";
        } else if (english && chineseEng) {
            filterName = "english|dual";
        } else if (chinese && chineseEng) {
            filterName = "chinese|dual";
        } else if (english) {
            filterName = "english";
        } else if (chinese) {
            filterName = "chinese";
        } else if (chineseEng) {
            filterName = "dual";
        }

        AnalyticsTracker.getInstance().trackNotebookLanguageFilter(TEBApplication.getInstance().getApplicationContext(), filterName);

        // The list is rebuilt from the flags passed in, not from preferences, and installed as a
        // new adapter on the RecyclerView.
        adapter = new HighlightAdapter(buildArticleList(chinese, english, chineseEng), this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void showFilterScreen() {
        // The checkboxes are reloaded from preferences each time the screen opens, and a missing
        // value leaves a box unchecked.
        filterScreen.setVisibility(View.VISIBLE);

        final SharedPreferences preferences = AppPreferences.getPreferences();
        filterScreen.chineseCheck.setChecked(preferences.getBoolean(AppPreferences.chineseCheckedKey, false));
        filterScreen.englishCheck.setChecked(preferences.getBoolean(AppPreferences.englishCheckedKey, false));
        filterScreen.engChineseCheck.setChecked(preferences.getBoolean(AppPreferences.engChineseCheckedKey, false));

        Animation slideUpAnimation = AnimationUtils.loadAnimation(TEBApplication.getInstance().getApplicationContext(),
                R.anim.slide_up_toc_language_screen);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The dark divider is applied only after the slide-up ends; closing or applying
                // makes it transparent again.
                filterScreen.setDividerDark();
            }
        });

        filterScreen.setAnimation(slideUpAnimation);
    }

    @Override
    public void onActionSelected(Article article, int language) {
        // The open is tracked before any fetch, so it is counted even when the fetch fails.
        AnalyticsTracker.getInstance().trackNotebookHighlightOpen(TEBApplication.getInstance().getApplicationContext());

        // An empty section id triggers a detail fetch by folder. The returned old article is
        // stored as not visible with ads disabled, then opened if this screen is still attached.
        // In the callback, onResponse returns without opening when the response or its body() is
        // null, and onFailure ignores the Throwable.
        if (article.getSectionId().equals("")) {
            // A new repository is made on each tap; the call is enqueued, so the article opens
            // later from the callback, not from this method.
            ArticleRepository repo = new ArticleRepository();
            repo.fetchArticleDetail(article.getFolder()).enqueue(new retrofit2.Callback<ArticleResponse>() {
                @Override
                public void onResponse(retrofit2.Call<ArticleResponse> call, retrofit2.Response<ArticleResponse> response) {
                    if (response == null || response.body() == null) {
                        return;
                    }
                    ContentStore contentStore = ContentStore.getInstance();
                    Article oldArticle = response.body().getData().getOldArticle();
                    oldArticle.setVisible(false);
                    oldArticle.setAdsDisabled(true);
                    contentStore.updateArticle(oldArticle);
                    // When applying the pending writes throws, the error is logged and the article
                    // still opens.
                    try {
                        contentStore.applyPendingOperations(TEBApplication.getInstance().getContentResolver());
                    } catch (Exception e) {
                        Timber.e("Error applying changes: " + e.toString());
                    }
                    // The reader may have left the screen while the article was fetched.
                    if (isAdded()) openArticle(oldArticle, language);
                }

                @Override
                public void onFailure(retrofit2.Call<ArticleResponse> call, Throwable t) {

                }
            });
        } else {
            // A non-empty section id opens the tapped article as it is, with no fetch.
            openArticle(article, language);
        }
    }

    /**
     * language 3 → logged in, index 1. language 4 → logged in, index 2. language 0 → logged out,
     * index 0. language 1 → chineseTypeKey 1, logged out, index 1. Any other value →
     * chineseTypeKey 2, logged out, index 2.
     */
    void openArticle(Article article, int language) {
        if (language == 3) {
            ((BaseActivity) context).setUserLoggedIn(true);
            ((BaseActivity) context).notifyFragmentsVisibleAt(1);
        } else if (language == 4) {
            ((BaseActivity) context).setUserLoggedIn(true);
            ((BaseActivity) context).notifyFragmentsVisibleAt(2);
        } else if (language == 0) {
            ((BaseActivity) context).setUserLoggedIn(false);
            ((BaseActivity) context).notifyFragmentsVisibleAt(0);
        } else if (language == 1) {
            // commit writes chineseTypeKey synchronously, before the article fragment is shown.
            preferences.edit().putInt(AppPreferences.chineseTypeKey, 1).commit();
            ((BaseActivity) context).setUserLoggedIn(false);
            ((BaseActivity) context).notifyFragmentsVisibleAt(1);
        } else {
            preferences.edit().putInt(AppPreferences.chineseTypeKey, 2).commit();
            ((BaseActivity) context).setUserLoggedIn(false);
            ((BaseActivity) context).notifyFragmentsVisibleAt(2);
        }


        // Same arguments as MyArticlesFragment.openArticleDetail: the article, POS -1, and tag
        // RelatedArticle.
        Fragment articleFragment = new ArticleFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARTICLE", article);
        bundle.putInt("POS", -1);
        articleFragment.setArguments(bundle);
        ((BaseActivity) getActivity()).showFragment(articleFragment, false, "RelatedArticle", true);
    }

}

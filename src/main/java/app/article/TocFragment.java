/*
 * Builds the table of contents from a header tab view, a body pager and a language screen,
 * inflated once and reused across view recreation. Header and body actions push screens onto the
 * host activity; the article and settings screens target the parent fragment with request 201. The
 * header's vertical position follows the scroll of the first section, and a "run_application"
 * broadcast carrying the update extra reloads the header and the body. The fragment reaches its
 * AdTocFragment parent through TocPagerCallbacks, which it fetches from the parent when they are
 * unset, and it opens the article id from its arguments on the first resume where that article is
 * found.
 */
package app.article;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.TocBodyView;
import com.priraro.hummingbird.customui.TocHeaderView;
import com.priraro.hummingbird.customui.TocLanguageScreen;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import app.analytics.AnalyticsTracker;
import app.base.BaseActivity2;
import app.database.ContentStore;
import app.dialogs.FilterBottomSheet;
import app.model.Article;
import app.model.Rubric;

import kotlin.Unit;

public class TocFragment extends Fragment implements
        TocHeaderView.TocHeaderListener,
        TocBodyView.TocBodyListener,
        TocLanguageScreen.LanguageChangeListener {

    protected Context context;
    private View rootView;
    private TocHeaderView header;
    private TocBodyView body;
    private TocLanguageScreen languageScreen;
    private BroadcastReceiver updateReceiver;
    private IntentFilter updateFilter;
    /**
     * Index 0 holds the last scrolled section and index 1 the offset that onReady passes back to
     * the body.
     */
    private int[] scrollOffsets;
    /**
     * Set after layout as tab layout height minus header height; used as the header's clamp
     * position.
     */
    private int maxScroll;
    /**
     * Created on each openFilter and set to null on dismiss; onResume shows it again while it is
     * still set.
     */
    private BottomSheetDialog filterDialog;
    /**
     * Limits onTocEngaged to the first time this fragment becomes visible.
     */
    private boolean initialized = false;
    /**
     * Article still waiting to be opened; cleared once it has been loaded and opened.
     */
    private String articleId;
    /**
     * Set by the parent's adapter, or fetched from the parent in setUserVisibleHint.
     */
    private TocPagerCallbacks callbacks;


    private static final String ARTICLE_ID_BUNDLE = "ARTICLE_ID";

    /**
     * A null articleId is allowed and means no article is opened on resume.
     */
    public static TocFragment newInstance(String articleId) {
        TocFragment fragment = new TocFragment();

        Bundle args = new Bundle();
        args.putString(ARTICLE_ID_BUNDLE, articleId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public void openArticle(Article article) {
        // Loads the article's section so that it can travel with the article folder to the article
        // screen.
        Rubric section = ContentStore.getInstance().
                getSection(TEBApplication.getInstance().getContentResolver(), article.getSectionId(), true);

        Fragment articleParent = new ArticleParentFragment();
        Bundle args = new Bundle();
        args.putString("id_article", article.getFolder());
        args.putSerializable("ISSUE", "");
        args.putSerializable("SECTION", section);
        args.putBoolean("isTabLatestArticles", true);
        articleParent.setArguments(args);

        // The filter dialog is closed before navigating so that it does not stay over the new
        // screen.
        dismissFilterDialog();
        ((BaseActivity) getActivity()).showFragment(articleParent, false, "ArticleParentFragment", true);
        // Makes the parent the target with request 201, which AdTocFragment.onActivityResult
        // handles.
        articleParent.setTargetFragment(getParentFragment(), 201);
    }

    private void showFilterDialog() {
        if (null != filterDialog) {
            filterDialog.show();
        }
    }

    /**
     * Its Kotlin Unit return type lets it serve as the filter callback in openFilter; it returns
     * null rather than the Unit instance.
     */
    private Unit showArticleFilter(ArrayList<String> filters) {
        Fragment allArticlesFragment = SearchFilterFragment.newInstance(filters);
        ((BaseActivity) context).showFragment(allArticlesFragment, false, "ArticleFilterFragment", true);
        return null;
    }

    @Override
    public void openFilter() {
        // The analytics label is "toc.|" followed by the section name of the body page currently
        // shown.
        AnalyticsTracker.getInstance().trackFilterOpen(TEBApplication.getInstance().getApplicationContext(), "toc.|" + AppUtils.getSectionName(body.getBodyViewPager().getCurrentItem()), "toc");

        TocFragment self = this;
        // Selected filters go to showArticleFilter; a new dialog replaces any earlier filterDialog
        // reference.
        FilterBottomSheet dialog = new FilterBottomSheet(getActivity(), filters -> self.showArticleFilter(filters));
        filterDialog = dialog.create();
        showFilterDialog();
    }

    @Override
    public void openSearch() {
        dismissFilterDialog();

        SearchFragment search = new SearchFragment();
        ((BaseActivity) context).showFragment(search, false, "SearchFragment", true);
    }

    @Override
    public void openHighlights() {
        dismissFilterDialog();

        AnalyticsTracker.getInstance().trackSavedHighlightOpen(TEBApplication.getInstance().getApplicationContext());

        MyArticlesParentFragment myArticle = new MyArticlesParentFragment();
        ((BaseActivity) context).showFragment(myArticle, false, "MyArticle", true);
    }

    @Override
    public void openSettings() {
        AnalyticsTracker.getInstance().trackSettingsOpen(TEBApplication.getInstance().getApplicationContext(), "toc.|" + AppUtils.getSectionName(body.getBodyViewPager().getCurrentItem()), "toc");
        Fragment settings = new SettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("isTOCscreenFlow", true);
        settings.setArguments(args);

        dismissFilterDialog();
        ((BaseActivity) getActivity()).showFragment(settings, false, "SettingsFragment", true);
        settings.setTargetFragment(getParentFragment(), 201);
    }

    /**
     * Release header fragments and dismiss the filter dialog
     */
    public void resetHeader() {
        // Called through the parent adapter's resetToc when the parent is destroyed; header must
        // already exist.
        header.releaseFragments();
        dismissFilterDialog();
    }

    /**
     * Update header and body with the current language index
     */
    public void refreshHeaderAndBody() {
        // Each part may be null if the view was never created, so each is checked separately.
        if (null != header)
            header.updateSelectedPage(BaseActivity2.getLanguageIndex());
        if (null != body)
            body.refreshAdapter(BaseActivity2.getLanguageIndex());
        if (null != languageScreen)
            languageScreen.updateLabels();
    }

    public void setCallbacks(TocPagerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void showLanguageScreen() {
        if(languageScreen != null) languageScreen.reloadChineseOption();
        if(languageScreen != null) languageScreen.reloadFontSizeOption();
    }

    @Override
    public ViewPager getViewPager() {
        return body.getBodyViewPager();
    }

    public void reloadContent() {
        reloadBody();
    }
    public void reloadBody() {
        // The child fragment manager needs an attached fragment, so the reload is skipped when
        // this fragment is not added.
        if (this.isAdded())
            body.loadInBackground(getChildFragmentManager(), getContext());
    }

    /**
     * For AdTocFragment to tell the view has been viewed and configure the pager correctly
     */

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // On each show: first prompt for a subscription if "has_been_already_launched" is absent
        // and the user is not subscribed, then lock pager swiping, then report engagement once.
        if (isVisibleToUser) {

            if (!AppPreferences.getPreferences().contains("has_been_already_launched")) {
                if (null == callbacks) {
                    // Callbacks are fetched from the parent when unset, for example when the pager
                    // restored this fragment without building it through getItem.
                    if (getAdTocParent() instanceof AdTocFragment)
                            setCallbacks(getAdTocParent().getTocCallbacks());
                }

                if (null != callbacks && !AppPreferences.getPreferences().getBoolean("user_subscribed", false) ) {
                    callbacks.onSubscriptionPrompt();
                }
            }

            if (null == callbacks) {
                if (getAdTocParent() instanceof AdTocFragment)
                    setCallbacks(getAdTocParent().getTocCallbacks());
            }

            // Locking paging keeps the user from swiping back to the ad page while the TOC is
            // shown.
            if (callbacks != null) callbacks.onPagingToggled(false);
            if (!initialized) {
                initialized = true;
                if (null == callbacks) {
                    if (getAdTocParent() instanceof AdTocFragment)
                        setCallbacks(getAdTocParent().getTocCallbacks());
                }

                if (null != callbacks) callbacks.onTocEngaged();
            }
        }
    }

    private AdTocFragment getAdTocParent() {
        return(AdTocFragment) getParentFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here, registered in onStart and unregistered in onStop, so updates arrive only
        // while the fragment is started.
        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("run_application")) {
                    boolean isUpdate = intent.getBooleanExtra("isTocArticleUpdate", false);
                    if (isUpdate) {
                        header.reloadArticles();
                        body.reloadCursorsAsync();
                    }
                }

            }
        };
        updateFilter = new IntentFilter();
        updateFilter.addAction("run_application");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated without a parent; the view is attached by the returned value.
            rootView = inflater.inflate(R.layout.fragment_toc_new, null);
            if (getArguments() != null) {
                articleId = getArguments().getString(ARTICLE_ID_BUNDLE);
            }
            header = (TocHeaderView) rootView.findViewById(R.id.fragmentTocNew_thv_header);
            header.initViews(context);
            header.setListener(this);

            this.body = (TocBodyView) rootView.findViewById(R.id.fragmentTocNew_tbv_content);
            this.body.setTocBodyViewListener(this);
            body.loadInBackground(getChildFragmentManager(), context);

            this.languageScreen = (TocLanguageScreen) rootView.findViewById(R.id.fragmentTocNew_tls_languagescreen);
            this.languageScreen.setTocLanguageScreenListener(this);

            // The scroll state starts at section 0 with offset 0.
            scrollOffsets = new int[] {0, 0};
        } else {
            // A cached view still attached to a previous container must be removed before it is
            // returned again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // Runs on every view creation, the reused view included, so the header pager uses the
        // current child manager.
        header.setupViewPager(getChildFragmentManager());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (body != null)
            body.saveCurrentItem();

        // Open the article passed in by id once it is available
        if (null != articleId) {
            // If the article is not in the store yet, articleId is kept and the lookup repeats on
            // the next resume.
            Article article = ContentStore.getInstance().getArticle(TEBApplication.getInstance().getContentResolver(), articleId, true);
            if (null != article) {
                articleId = null;
                openArticle(article);
            }
        }
        // Shows the filter dialog again if it was not dismissed before this resume.
        showFilterDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        this.getActivity().registerReceiver(updateReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting waits until the header has been laid out, so the heights read inside are
        // measured values.
        header.post(new Runnable() {
            @Override
            public void run() {
                header.setupTabs();
                // For example, tabs 120 px high and a header 300 px high give maxScroll = -180.
                maxScroll = header.getTabLayoutHeight() - header.getHeight();
            }
        });
    }

    // Moves the header with the scroll of the first section, bounded by maxScroll
    @Override
    public void onSectionScrolled(int section, int scroll) {
        // With maxScroll -180 on section 0: scroll 100 puts the header at -100; scroll 250 clamps
        // it at -180; scroll 0 takes the first branch and puts it at 0, so the scroll == 0 branch
        // is reached only when maxScroll is 0 or more. On other sections the header stays at
        // maxScroll while the stored offset is -scroll.
        if (section == 0) {
            if (maxScroll < -scroll) {
                header.setY(-scroll);
                scrollOffsets[1] = -scroll;
            } else {
                if (scroll == 0) {
                    header.setY(scroll);
                    scrollOffsets[1] = 0;
                } else {
                    header.setY(maxScroll);
                    scrollOffsets[1] = maxScroll;
                }
            }
        } else {
            header.setY(maxScroll);
            scrollOffsets[1] = -scroll;
        }
        scrollOffsets[0] = section;

    }

    @Override
    public void onReady () {
        // Replays the last stored section and offset into the body.
        body.propagateScroll(scrollOffsets[0], scrollOffsets[1]);
    }

    public void onArticleSelected(Article article) {
        openArticle(article);
    }

    @Override
    public void onLanguageChanged(boolean didChange) {
        // The language screen is hidden whether or not the language changed.
        languageScreen.setVisibility(View.GONE);
        languageScreen.setTopBackgroundTransparent();
    }

    @Override
    public void toggleLanguage() {
        ((BaseActivity) getActivity()).notifyFragmentsVisible(false);
    }

    /**
     * Implemented by AdTocFragment's pager adapter.
     */
    public interface TocPagerCallbacks {
        void onTocEngaged();
        void onPagingToggled(boolean enabled);
        void onSubscriptionPrompt();
    }

    /**
     * The reference is set to null so that onResume does not show a dismissed dialog again.
     */
    public void dismissFilterDialog() {
        if (null != filterDialog) {
            filterDialog.dismiss();
            filterDialog = null;
        }
    }
}

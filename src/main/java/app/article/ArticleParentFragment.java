/*
 * Builds a swipeable pager of article pages with adverts mixed in, and keeps it in step with
 * login, subscription, sharing and favourites sync. setupPager loads page entries from the content
 * store: one article in search or filter flows, the table of contents otherwise. reloadArticles
 * and populateItems flatten those entries into the shared items list and splice adverts in. The
 * inner adapter then turns each items entry into an advert or article fragment, so items must be
 * filled before the adapter is attached. reloadArticle rebuilds the list and pager after
 * subscription changes, then starts a favourites sync whose onSynced callback refreshes the pages'
 * icons.
 */
package app.article;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomArticlesViewPager;
import com.priraro.hummingbird.utils.AppUtils;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.wxapi.WXShareActivity;
import com.priraro.hummingbird.wxapi.WXShareFavourites;
import com.priraro.hummingbird.wxapi.WXShareMomentsActivity;

import app.base.BaseActivity2;
import app.database.ContentStore;
import app.dialogs.ChinaPaymentDialog;
import app.dialogs.LoginFragment;
import app.dialogs.RegistrationDialog;
import app.model.AdSlot;
import app.model.Advert;
import app.model.Article;
import app.model.BaseContent;
import app.model.IdTitle;
import app.model.LocalizedStrings;
import app.model.TaggedValue;
import api.FavouritesManager;
import app.tasks.NetworkSyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Container fragment that hosts article pages and adverts in a pager.
 */

public class ArticleParentFragment extends Fragment implements FavouritesManager.SyncListener {

    //------------------------------------------------------------
    // variables
    //------------------------------------------------------------

    public boolean isBackNavigation = false;
    /**
     * Static, so it outlives this instance; runShareAction sets it when the chooser opens, and
     * onResume consumes it once.
     */
    public static boolean sharePending = false;
    public static boolean reloadPending = false;
    /**
     * Set by a page when its content reaches the bottom; the next scroll of a page consumes it to
     * show the audio player again.
     */
    public boolean shouldShowPaywall;
    private CustomArticlesViewPager articlesPager;
    private ArticlePagerAdapter pagerAdapter;
    private List<BaseContent> items;            // articles and adverts shown in the pager
    private List<TaggedValue> pageEntries = new ArrayList<TaggedValue>();      // list of page data
    private List<Advert> latestAds;  // adverts for the latest articles tab
    private List<Advert> sectionAds; // adverts targeted at sections
    /**
     * Index into items of the page to open; set by populateItems, by the search in setupPager and
     * by reloadArticle.
     */
    private int currentPosition;
    /**
     * Advert configuration from the store; it is null in search and filter flows or when the store
     * returns none, and a null value makes the reload paths skip adverts.
     */
    private AdSlot adSlot;
    private Article shareArticle = null;
    /**
     * Folder of the article to show first; taken from the arguments and replaced by reloadArticle.
     */
    private String articleId;
    /**
     * Lets onResume tell a return from pause apart from the first resume, so the network sync task
     * runs only after a pause.
     */
    private boolean wasPaused;

    private boolean searchMode = false;

    private String searchKeyword;

    // filter mode
    private boolean filterMode = false;
    private String filterKeyword;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseActivity) getActivity()).checkForcedLogout();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragmentactivity_articles_pager, container, false);
        // Arguments are read before setupPager because it depends on articleId and the two mode
        // flags; with no arguments these keep their defaults.
        if (getArguments() != null) {
            articleId = getArguments().getString("id_article");
            searchMode = getArguments().getBoolean("searchFlow", false);
            searchKeyword = getArguments().getString("searchKeyword");
            filterMode = getArguments().getBoolean("filterFlow", false);
            filterKeyword = getArguments().getString("filterKeyword");
        }
        setupPager(v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The favourites manager is application-wide, so its callbacks are cleared here to stop it
        // reaching this destroyed fragment.
        TEBApplication.getInstance().getFavouritesManager().clearCallbacks();
        requestHostRefresh();
    }

    @Override
    public void onDestroyView() {
        // The host's WeChat API is unregistered here and again from onDestroy.
        requestHostRefresh();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (wasPaused) {
            // Runs on the app thread pool, passing the stored paywall origin, or "?" when none is
            // stored.
            new NetworkSyncTask().executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new String[]{AppPreferences.getPreferences().getString(AppPreferences.paywallConfigOriginKey, "?")});
            wasPaused = false;
        }

        if (sharePending) {
            // Re-initialises the host's WeChat API on the first resume after the share chooser was
            // opened.
            onShareCompleted();
            sharePending = false;
        }
    }

    private void setupPager(View v) {

        // A fresh list on every setup, so pages from an earlier view never carry over.
        items = new ArrayList<BaseContent>();

        // Search and filter flows show just the requested article, with no adverts. The main store
        // is tried first, then downloaded articles. adSlot stays null, so reloadArticles
        // takes the no-advert branch unless flags are enabled.
        if (searchMode || filterMode) {
            Article field = ContentStore.getInstance().getArticle(TEBApplication.getInstance().getContentResolver(), articleId, true);
            if (field == null) {
                field = ContentStore.getInstance().getDownloadedArticle(TEBApplication.getInstance().getContentResolver(), articleId, true);
            }
            if (field != null) {
                if (pageEntries == null) {
                    pageEntries = new ArrayList<TaggedValue>();
                }
                // If neither store has the article, pageEntries stays empty and the pager shows no
                // pages.
                pageEntries.add(new TaggedValue(TaggedValue.TYPE_DEFAULT, field));
            }
        } else {

            // Get ads
            adSlot = ContentStore.getInstance().getAdcm(TEBApplication.getInstance().getContentResolver(), true, AppPreferences.getPreferences().getBoolean("user_subscribed", false));

            // Get the articles
            pageEntries = ContentStore.getInstance().getTocItems(getArguments().getBoolean("isTabLatestArticles", false));

        }

        reloadArticles();

        // find the article to display
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Article) {
                Article art = (Article) items.get(i);
                if (articleId.equals(art.getFolder())) {
                    currentPosition = i;
                }
            }
        }

        // The adapter reads items live in getCount, and setCurrentItem must follow setAdapter to
        // have pages to move to.
        pagerAdapter = new ArticlePagerAdapter(getActivity(), getChildFragmentManager());
        articlesPager = (CustomArticlesViewPager) v.findViewById(R.id.articles_pager);
        articlesPager.setAdapter(pagerAdapter);
        articlesPager.setCurrentItem(currentPosition);

    }

    /**
     * Appends the value of every entry whose code is not TYPE_OTHER, cast to Article, so such
     * entries must hold articles. currentPosition counts articles only, because adverts are
     * spliced in afterwards by the insert method for the chosen tab.
     */
    private void populateItems(boolean areadsNeeded, boolean isLatestArticlesTabSelected) {
        int count = 0;
        for (int i = 0; i < pageEntries.size(); i++) {
            if (pageEntries.get(i).getCode() != TaggedValue.TYPE_OTHER) {
                items.add((Article) pageEntries.get(i).getValue());
                Article art = (Article) pageEntries.get(i).getValue();
                if (articleId != null && articleId.equals(art.getFolder())) {
                    currentPosition = count;
                }
                count++;
            }
        }
        if (areadsNeeded) {
            if (isLatestArticlesTabSelected) {
                if (latestAds != null && latestAds.size() > 0) {
                    insertLatestAds();
                }
            } else {
                if (sectionAds != null && sectionAds.size() > 0) {
                    insertTopicAds();
                }
            }
        }
    }

    /**
     * For each advert and each (title, id) section target, walks items counting articles whose
     * section id contains the title, and inserts the advert right after the match whose count
     * equals the id. With target (business, 2) and items [A business, B world, C business], it
     * goes after C at index 3. With fewer matches it is not inserted. An advert may be inserted
     * once for each of its targets, and isInserted stops the walk after the first insertion so the
     * shifted list is not rescanned.
     */
    private void insertTopicAds() {
        for (int i = 0; i < sectionAds.size(); i++) {
            Advert advert = sectionAds.get(i);
            for (int j = 0; j < advert.getSections().size(); j++) {
                boolean isInserted = false;
                int count = 0;
                for (int k = 0; !isInserted && k < items.size(); k++) {
                    if (items.get(k) instanceof Article) {
                        Article field = (Article) items.get(k);
                        if (field.getSectionId() != null && field.getSectionId().contains(((IdTitle) advert.getSections().get(j)).getTitle())) {
                            count++;
                            if (((IdTitle) advert.getSections().get(j)).getId() == count) {
                                items.add(k + 1, advert);
                                isInserted = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every article is counted, featured ones included, but only a non-featured article can have
     * an advert placed after it. When the count reaches adSlot.getCount(), the next advert from
     * latestAds goes after that article, cycling back to the first advert; a count of 0 places
     * none. With count 3, adverts follow the 3rd, 6th and later articles. Only called when adSlot
     * is non-null.
     */
    private void insertLatestAds() {
        int count = adSlot.getCount();
        int articleCount = 0;
        int positionInsert = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Article) {
                Article art = (Article) items.get(i);
                articleCount++;
                if (!art.isFeatured()) {
                    if (i + 1 < items.size()) {
                        // Placement happens only when the next item is an article; the inserted
                        // advert at i+1 is then skipped by the instanceof check on the next step.
                        if (items.get(i + 1) instanceof Article) {

                            if ((articleCount == count) && (count != 0)) {
                                Advert ad2 = latestAds.get(positionInsert);
                                items.add(i + 1, ad2);
                                positionInsert++;
                                articleCount = 0;
                            }

                            if (positionInsert == latestAds.size()) {
                                positionInsert = 0;
                            }
                        }

                    } else {
                        // For the last item the advert is inserted at i, before that article, and
                        // articleCount is not reset.
                        if ((articleCount == count) && (count != 0)) {
                            Advert ad2 = latestAds.get(positionInsert);
                            items.add(i, ad2);
                            positionInsert++;

                            if (positionInsert == latestAds.size()) {
                                positionInsert = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        notifyTargetResult();
    }

    /**
     * Forwards to the target fragment with its request code and RESULT_OK whatever the real result
     * was, carrying an intent that names AdTocFragment as its component.
     */
    private void notifyTargetResult() {
        Timber.i("ArticleParentFragment ::Onactivity result callback");
        Intent intent = new Intent(getActivity(), AdTocFragment.class);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }


    /**
     * Opens a related article on top of this pager.
     */
    private void openRelatedArticle(Article article) {

        if (isBackNavigation) {
            if ((((BaseActivity) getActivity()).getPageState()) == 1) {
                ((BaseActivity) getActivity()).showAudioFragment();
            }
        }
        Fragment articleFragment = new ArticleFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("ARTICLE", article);
        arg.putSerializable("ISSUE", "");
        arg.putInt("POS", -1);
        articleFragment.setArguments(arg);


        ((BaseActivity) getActivity()).showFragment(articleFragment, true, "RelatedArticle", true);
        articleFragment.setTargetFragment(this, 201);

    }

    @Override
    public void onSynced() {
        // The listener is cleared first, so later syncs started elsewhere do not call back into
        // this fragment.
        TEBApplication.getInstance().getFavouritesManager().setSyncListener(null);
        pagerAdapter.refreshFragments();
    }

    public void onPaymentResult(int requestCode, int resultCode, Intent data) {
        Timber.i("OnActivity Result Related Article Payment");
        getResources().getString(R.string.PRODUCT_FLAVORS).equals("google_billing");
    }

    /**
     * With any enabled flag, adverts are skipped entirely. Otherwise, with an adSlot, section
     * titles are normalised before placement; without one, items is cleared and filled with no
     * adverts.
     */
    private void reloadArticles() {
        if (TEBApplication.getInstance().getEnabledFlags().size() > 0) {
            populateItems(false, false);
        } else {
            if (adSlot != null) {
                latestAds = adSlot.getAds();
                sectionAds = adSlot.getAdQueue();
                tagTopicCategories();
                if (getArguments().getBoolean("isTabLatestArticles", false)) {
                    populateItems(true, true);
                } else {
                    populateItems(true, false);
                }
            } else {
                if (items != null) items.clear();
                populateItems(false, false);

            }
        }
    }

    /**
     * The host must be a BaseActivity2 or the cast throws.
     */
    private void requestHostRefresh() {
        ((BaseActivity2) getActivity()).unregisterWxApi();
    }

    public void handleWechatResult(Intent wechatIntent) {
        boolean hasEror = wechatIntent.getBooleanExtra("wechat_error", false);
        // No error sends the flow into the delayed reload; an error shows the message on visible
        // article pages. Both branches read the same extra.
        if (!hasEror) {
            pagerAdapter.retryWithMessage(wechatIntent.getStringExtra("wechat_subscription_message"));
        } else {
            pagerAdapter.showSubscriptionMessage(wechatIntent.getStringExtra("wechat_subscription_message"));
        }
    }

    // Called when returning from the share chooser.
    public void onShareCompleted() {
        ((BaseActivity2) getActivity()).initWxApi();
    }

    /**
     * The URL is the stored base, "/", an optional locale segment, then section and folder, with
     * the token appended when given. For language 1, base "b", section "s", folder "f" and token
     * "t" this gives "b/zh-CN/s/f?token=t". Any other language index leaves only base plus "/".
     * Request code 10 returns through onActivityResult.
     */
    public void runShareAction(Article article, LocalizedStrings image, String flyTitle, String title, boolean deepLinkFlow, boolean searchFlow, String searchKeyword, String token) {
        Timber.d("**runShareAction in ArticleActivity");
        sharePending = true;
        this.shareArticle = article;
        int language = BaseActivity2.getLanguageIndex();
        String articleUrl = AppPreferences.getPreferences().getString(AppPreferences.shareArticleBaseUrlKey, "") + "/";
        if (language == 0) {
            articleUrl = articleUrl + article.getSectionId() + "/" + article.getFolder();
        } else if (language == 1) {
            articleUrl = articleUrl + "zh-CN/" + article.getSectionId() + "/" + article.getFolder();
        } else if (language == 2) {
            articleUrl = articleUrl + "zh-TW/" + article.getSectionId() + "/" + article.getFolder();
        }
        if (token != null) {
            articleUrl = articleUrl + "?token=" + token;
        }
        String subject = getResources().getString(R.string.share_subject);
        List<Intent> shareIntents = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Lists every activity that accepts plain-text sends; each one except the WeChat package
        // gets its own explicit intent.
        List<ResolveInfo> resolveInfos = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        intent.putExtra(Intent.EXTRA_TEXT, flyTitle + " : " + title + " | " + subject + "\n" + Uri.parse(articleUrl));
        boolean hasWeChat = false;
        for (ResolveInfo info : resolveInfos) {
            ActivityInfo activityInfo = info.activityInfo;
            String packageName = activityInfo.packageName;
            String name = activityInfo.name;
            Intent targetIntent = new Intent(Intent.ACTION_SEND);
            targetIntent.setType("text/plain");
            targetIntent.setPackage(packageName);
            targetIntent.setClassName(packageName, name);
            if (!packageName.equalsIgnoreCase("com.tencent.mm")) {
                targetIntent.putExtra(Intent.EXTRA_TEXT, flyTitle + " : " + title + " | " + subject + "\n" + Uri.parse(articleUrl));
                shareIntents.add(targetIntent);
            } else {
                hasWeChat = true;
            }
        }
        // WeChat is offered through the app's own share screens
        if (hasWeChat) {
            Intent chatIntent = new Intent(getActivity(), WXShareActivity.class);
            chatIntent.putExtra("article", article);
            chatIntent.putExtra("article_url", articleUrl);
            if (image != null) {
                chatIntent.putExtra("imageFileName", image.getThumbnail());
            }
            // The three WeChat screens are put at indices 0, 1 and 2 so they lead the list.
            shareIntents.add(0, chatIntent);
            Intent momentsIntent = new Intent(getActivity(), WXShareMomentsActivity.class);
            momentsIntent.putExtra("article", article);
            momentsIntent.putExtra("article_url", articleUrl);
            if (image != null) {
                momentsIntent.putExtra("imageFileName", image.getThumbnail());
            }
            shareIntents.add(1, momentsIntent);
            Intent favouritesIntent = new Intent(getActivity(), WXShareFavourites.class);
            favouritesIntent.putExtra("article", article);
            favouritesIntent.putExtra("article_url", articleUrl);
            if (image != null) {
                favouritesIntent.putExtra("imageFileName", image.getThumbnail());
            }
            shareIntents.add(2, favouritesIntent);
        }
        if (shareIntents.size() > 0) {
            // On API 29 and above the generic intent is the chooser's main target and every
            // explicit intent is an initial intent. Below that, the last explicit intent is
            // removed and used as the main target, so it is not also listed as an initial intent.
            Intent chooser = Intent.createChooser(Build.VERSION.SDK_INT >= 29 ? intent
                    : shareIntents.remove(shareIntents.size() - 1),
                    getResources().getString(R.string.share_article_appslist_title));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toArray(new Parcelable[0]));
            startActivityForResult(chooser, 10);
        } else {
            // Reached when no app accepted the share intent and WeChat was not found.
            AppUtils.showToast(TEBApplication.getInstance().getResources().getString(R.string.error_message_failure), true);
        }
    }


    /**
     * State-saving pager adapter over items that also receives article page actions. Its fragment
     * manager is the parent's child manager, so getFragments lists the live pager pages.
     */
    private class ArticlePagerAdapter extends FragmentStatePagerAdapter implements ArticleFragment2.ArticleActionListener {

        private Context context;
        private FragmentManager fragmentManager;

        public ArticlePagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
            this.fragmentManager = fm;
        }


        private void dismissDialogsAndRefresh() {
            // Login and payment dialogs inside each article page are dismissed allowing state
            // loss, so this still works after state has been saved; notifyDataSetChanged then lets
            // the pager re-evaluate its pages.
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment _fragment : fragments) {
                if (_fragment instanceof ArticleFragment2) {
                    if (_fragment.getChildFragmentManager().getFragments() != null) {
                        for (Fragment _subFragment : _fragment.getChildFragmentManager().getFragments()) {
                            if (_subFragment != null && _subFragment.isAdded() && (_subFragment instanceof LoginFragment || _subFragment instanceof ChinaPaymentDialog)) {
                                ((DialogFragment) _subFragment).dismissAllowingStateLoss();
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        private void refreshFragments() {
            // Only attached article pages update their bookmark and like icons.
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment _fragment : fragments) {
                if (_fragment instanceof ArticleFragment2) {
                    if (_fragment != null && _fragment.isAdded()) {
                        ((ArticleFragment2) _fragment).updateBookmarkAndLikeIcons();
                    }
                }
            }

            notifyDataSetChanged();
        }


        @Override
        public void onArticleChanged(Article article) {
            openRelatedArticle(article);
        }

        @Override
        public int getCount() {
            // Read live, so any change to items must be followed by notifyDataSetChanged or a new
            // adapter.
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {

            // Adverts load index.html from their local folder, and the pager is told the advert's
            // position.
            if (items.get(position) instanceof Advert) {
                articlesPager.setAdPosition(position);
                return AdFragment.newInstance(((Advert) items.get(position)).getLocalPath() + File.separator + "index.html", null, (Advert) items.get(position));
            } else {
                Bundle b = new Bundle();
                b.putSerializable("ARTICLE", (Article) items.get(position));
                b.putSerializable("ISSUE", "");
                b.putSerializable("POS", position);
                // Search and filter keywords are passed only in those flows.
                if (searchMode) {
                    b.putString("searchKeyword", searchKeyword);
                    b.putBoolean("searchFlow", searchMode);
                }
                if (filterMode) {
                    b.putString("filterKeyword", filterKeyword);
                    b.putBoolean("filterFlow", filterMode);
                }
                ArticleFragment2 articleFragment2 = ArticleFragment2.newInstance(b);
                // Makes onArticleChanged and onCloseRequested come back to this adapter.
                articleFragment2.setActionListener(this);
                return articleFragment2;
            }
        }


        @Override
        public void onCloseRequested() {
            ((BaseActivity) getActivity()).handleBackNavigation();
        }

        public void showSubscriptionMessage(String wechatSubscriptionMessage) {
            // Only visible article pages receive the failure message.
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null && !fragments.isEmpty()) {
                for (Fragment _fragment : fragments) {
                    if (_fragment instanceof ArticleFragment2) {
                        if (_fragment != null && _fragment.isVisible()) {
                            ((ArticleFragment2) _fragment).onWechatPaymentFailed(wechatSubscriptionMessage);
                        }
                    }
                }
            }
        }

        public void retryWithMessage(String wechatSubscriptionMessage) {
            // Takes the id from the first visible article page that reports one; it may stay null.
            // After 1 second on the main thread, the reload runs only if the parent is still
            // attached and has a view.
            List<Fragment> fragments = fragmentManager.getFragments();
            String reloadId = null;
            if (fragments != null && !fragments.isEmpty()) {
                for (Fragment _fragment : fragments) {
                    if (_fragment instanceof ArticleFragment2) {
                        if (_fragment != null && _fragment.isVisible()) {
                            reloadId = ((ArticleFragment2) _fragment).getActiveArticleId();
                            if (reloadId != null)
                                break;
                        }
                    }
                }
            }
            final String finalReloadID = reloadId;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ArticleParentFragment.this.isAdded() && ArticleParentFragment.this.getView() != null) {
                        reloadArticle(finalReloadID);
                    }
                }
            }, 1000);
        }
    }


    /**
     * Rewrites each advert section title in place to a keyword it contains, ignoring case,
     * checking business, then finance, then science or technology. "Science & Technology" becomes
     * "technology" and "Business and Finance" becomes "business"; other titles are unchanged.
     * insertTopicAds then matches these keywords against article section ids with a case-sensitive
     * contains.
     */
    private void tagTopicCategories() {

        for (int j = 0; j < sectionAds.size(); j++) {
            for (int k = 0; k < sectionAds.get(j).getSections().size(); k++) {
                String topicTitle = ((IdTitle) sectionAds.get(j).getSections().get(k)).getTitle();
                topicTitle = topicTitle.toLowerCase();
                if (topicTitle.contains("business".toLowerCase())) {
                    ((IdTitle) sectionAds.get(j).getSections().get(k)).setTitle("business");
                } else if (topicTitle.contains("finance".toLowerCase())) {
                    ((IdTitle) sectionAds.get(j).getSections().get(k)).setTitle("finance");
                } else if (topicTitle.contains("Science".toLowerCase()) || topicTitle.contains("technology".toLowerCase())) {
                    ((IdTitle) sectionAds.get(j).getSections().get(k)).setTitle("technology");
                }
            }
        }
    }

    // Dismiss all dialog fragments that are open.
    public void dismissChildDialogs() {
        // For each visible article page, dismisses login, registration and payment dialogs,
        // keeping the article id of the last one dismissed. A subscription fragment is removed
        // only when the user is subscribed, and each page is then refreshed. The one-element array
        // lets the delayed runnable read an id that was set inside the loop.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        final String[] articleId = new String[1];
        if (fragments != null && !fragments.isEmpty()) {
            for (Fragment _fragment : fragments) {
                if (_fragment instanceof ArticleFragment2) {
                    if (_fragment != null && _fragment.isVisible()) {
                        List<Fragment> addedFragments = _fragment.getChildFragmentManager().getFragments();
                        for (Fragment dialogFragment : addedFragments) {
                            if (dialogFragment instanceof ChinaPaymentDialog || dialogFragment instanceof LoginFragment || dialogFragment instanceof RegistrationDialog) {
                                if (dialogFragment instanceof LoginFragment) {
                                    articleId[0] = ((LoginFragment) dialogFragment).getArticleId();
                                    ((DialogFragment) dialogFragment).dismiss();
                                }
                                if (dialogFragment instanceof RegistrationDialog) {
                                    articleId[0] = ((RegistrationDialog) dialogFragment).getArticleId();
                                    ((DialogFragment) dialogFragment).dismiss();
                                }
                                if (dialogFragment instanceof ChinaPaymentDialog) {
                                    articleId[0] = ((ChinaPaymentDialog) dialogFragment).getArticleId();
                                    ((DialogFragment) dialogFragment).dismiss();
                                }
                            } else if (dialogFragment instanceof ArticleSubscriptionFragment) {
                                // The stored flag must exist and be true; a missing key counts as
                                // not subscribed.
                                if (AppPreferences.getPreferences().contains("user_subscribed"))
                                    if (AppPreferences.getPreferences().getBoolean("user_subscribed", false))
                                        _fragment.getChildFragmentManager().beginTransaction().remove(dialogFragment)
                                                .detach(dialogFragment).commit();
                            }
                        }

                        ((ArticleFragment2) _fragment).refresh();
                    }
                }
            }
            // For subscribed users the remembered article is reloaded after 1 second, if the
            // fragment is still attached with a view.
            if (AppPreferences.getPreferences().contains("user_subscribed"))
                if (AppPreferences.getPreferences().getBoolean("user_subscribed", false)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded() && getView() != null) {
                                reloadArticle(articleId[0]);
                            }
                        }
                    }, 1000L);
                }
        }
    }

    // Dismiss all dialog fragments that are open and reload subscription views.
    public void dismissNestedDialogs(boolean subscriptionLoggedInToSameFolio) {
        // Walks every page, not only visible ones. Subscription fragments are refreshed and other
        // dialog fragments dismissed, except that registration dialogs stay open when the flag is
        // true.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment _fragment : fragments) {
            List<Fragment> addedFragments = _fragment.getChildFragmentManager().getFragments();
            for (Fragment dialogFragment : addedFragments) {
                if (dialogFragment instanceof ArticleSubscriptionFragment) {
                    if (dialogFragment != null && dialogFragment.isAdded()) {
                        ((ArticleSubscriptionFragment) dialogFragment).refreshView();
                    }
                } else if ((dialogFragment instanceof DialogFragment)) {

                    if (subscriptionLoggedInToSameFolio) {
                        if (!(dialogFragment instanceof RegistrationDialog))
                            ((DialogFragment) dialogFragment).dismiss();
                    } else {
                        ((DialogFragment) dialogFragment).dismiss();
                    }
                }
            }
        }
    }

    /**
     * When subscribed, the target fragment is told first. Dialogs are dismissed and the adSlot is
     * fetched again. With an adSlot and no enabled flags, items is rebuilt with adverts. With
     * enabled flags the current pager is kept. With no adSlot the existing items get a new
     * adapter. The final steps fetch the page now showing, schedule its view tracking and start a
     * favourites sync that ends in onSynced.
     */
    public void reloadArticle(String activeArticleId) {

        ContentStore contentStore;
        ContentResolver resolver;
        SharedPreferences sharedPreferences = AppPreferences.getPreferences();
        boolean isSubscribed = sharedPreferences.getBoolean("user_subscribed", false);
        if (isSubscribed) {
            notifyTargetResult();
        }

        boolean isReloadNeeded;

        this.articleId = activeArticleId;
        pagerAdapter.dismissDialogsAndRefresh();
        contentStore = ContentStore.getInstance();
        resolver = TEBApplication.getInstance().getContentResolver();
        isReloadNeeded = true;
        adSlot = contentStore.getAdcm(resolver, true, AppPreferences.getPreferences().getBoolean("user_subscribed", false));
        if (adSlot != null) {
            // With enabled flags the current items and pager are kept. When adSlot is null,
            // the pager is rebuilt from the existing items.
            if (TEBApplication.getInstance().getEnabledFlags().size() > 0) {
                isReloadNeeded = false;
            } else {
                if (items != null) items.clear();
                if (latestAds != null) latestAds.clear();
                if (sectionAds != null) sectionAds.clear();
                latestAds = adSlot.getAds();
                sectionAds = adSlot.getAdQueue();
                tagTopicCategories();
                if (getArguments().getBoolean("isTabLatestArticles", false)) {
                    populateItems(true, true);
                } else {
                    populateItems(true, false);
                }
            }
        }
        if (isReloadNeeded) {
            // Unlike setupPager, the first matching folder wins; if none matches, currentPosition
            // keeps its previous value.
            if (items != null)
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) instanceof Article) {
                        Article search = (Article) items.get(i);
                        if (search.getFolder().equals(this.articleId)) {
                            currentPosition = i;
                            break;
                        }
                    }
                }
            pagerAdapter = new ArticlePagerAdapter(getActivity(), getChildFragmentManager());
            // Clearing the adapter first makes the pager drop the old adapter's pages before the
            // new one is attached.
            articlesPager.setAdapter(null);
            articlesPager.setAdapter(pagerAdapter);
            articlesPager.setCurrentItem(currentPosition);
        }

        // The page the pager shows, not a new one from getItem (which may also be an advert).
        Object page = pagerAdapter.instantiateItem(articlesPager, currentPosition);
        pagerAdapter.finishUpdate(articlesPager);
        if (page instanceof ArticleFragment2) {
            ((ArticleFragment2) page).schedulePageViewTracking();
        }
        TEBApplication.getInstance().getFavouritesManager().setSyncListener(this);
        // The client id and auth token come from the stored service settings.
        TEBApplication.getInstance().getFavouritesManager().syncFavourites(AppPreferences.getService().getString("client_id"), AppPreferences.getService().getString("auth_token"));
    }
}

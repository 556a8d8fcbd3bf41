/*
 * Builds the table-of-contents header: a pager of recent-article fragments loaded from
 * ContentStore, a tab strip bound to an outer ViewPager supplied by the listener, and buttons for
 * settings, filter, highlights, language and search. The host calls initViews first, since it
 * inflates the layout and binds every child view; then setListener, setupViewPager and setupTabs,
 * because setupTabs asks the listener for its pager. The inner ArticlePagerAdapter receives shown,
 * clicked, resumed and paused events from each fragment and updates this view. A language index of
 * 0 selects the cn typeface and icon, and any other value selects the en ones.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.article.TocHeaderFragment;
import app.base.BaseActivity2;
import app.database.ContentStore;
import app.model.Article;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import timber.log.Timber;

public class TocHeaderView extends RelativeLayout implements View.OnClickListener, CustomTocHeaderViewPager.UserTouchListener {
	private CustomTocHeaderViewPager viewPager;
	private LinearLayout darkBar;
	private TabLayout tabLayout;
	private CircleIndicator indicator;
	private CustomTextView titleView;
	private CustomTextView rubricView;
	private ImageView settingsButton;
	private ImageView filterButton;
	private ImageView highlightButton;
	private ImageView languageButton;
	/**
	 * Created in setViewpagerAdapter and refilled in place by reloadArticles, so the adapter's
	 * articleList field and getArticle both read this same list object.
	 */
	private ArrayList<Article> articles;
	private ArticlePagerAdapter articlePagerAdapter;
	private Context context;
	private TocHeaderListener listener;
	private RelativeLayout searchLayout;
	private CustomTextView searchHintView;
	/**
	 * Set in initViews; cnTypeface is applied when the language index is 0 and enTypeface
	 * otherwise.
	 */
	private Typeface enTypeface, cnTypeface;

	/**
	 * Implemented by the host; getViewPager supplies the outer pager that the tab strip follows,
	 * not the inner article pager.
	 */
	public interface TocHeaderListener {
		void openSettings();
		void openFilter();
		void toggleLanguage();
		void openHighlights();
		ViewPager getViewPager();
		void openArticle(Article article);
		void openSearch();
	}

	private void setArticleTitle(String title) {
		titleView.setText(title);
	}

	private void setArticleRubric(String rubric) {
		rubricView.setText(rubric);
	}

	/**
	 * CustomTocHeaderViewPager calls this on a user touch, so auto-scroll stops while the user
	 * swipes by hand; in this file it restarts from onFragmentResumed.
	 */
	@Override
	public void onUserTouch() {
		this.viewPager.stopAutoScroll();
	}

	/**
	 * Serves one TocHeaderFragment per recent article and registers itself as each fragment's
	 * listener, so fragment events come back here and update the enclosing view's title, rubric,
	 * tabs and search hint.
	 */
	public class ArticlePagerAdapter extends FragmentPagerAdapter implements
			TocHeaderFragment.TocHeaderListener {
		private int count;
		private Fragment[] fragments;
		/**
		 * Read once in the field initialiser, so setViewpagerAdapter must fill the outer list
		 * before building the adapter.
		 */
		private ArrayList<Article> articleList = getArticlesList();
		private Map<Integer, String> titles = new HashMap<Integer, String>();

		public ArticlePagerAdapter(FragmentManager fm) {
			super(fm);

			/* empty placeholder pages when no articles are available */
			if (this.articleList.isEmpty()) {
				this.fragments = new Fragment[] { new Fragment(),
						new Fragment(), new Fragment(), };
			} else if (this.articleList.size() == 1) {
				// One to three articles get one TocHeaderFragment each, indexed by position; for
				// example, two articles give fragments for indices 0 and 1 and a count of 2.
				this.fragments = new Fragment[] { this.createFragment(0) };
			} else if (this.articleList.size() == 2) {
				this.fragments = new Fragment[] { this.createFragment(0),
						this.createFragment(1) };
			} else if (this.articleList.size() == 3) {
				this.fragments = new Fragment[] { this.createFragment(0),
						this.createFragment(1), this.createFragment(2), };
			}

			// The count is fixed here, so a later notifyDataSetChanged from reloadArticles does
			// not change how many pages the pager shows.
			this.count = this.fragments.length;
		}

		/**
		 * The fragment receives only its index; getArticle below maps that index into the outer
		 * article list.
		 */
		private TocHeaderFragment createFragment(int index) {
			TocHeaderFragment fragment = TocHeaderFragment.newInstance(index);
			fragment.setListener(this);

			return fragment;
		}

		/**
		 * Resolves the index against the outer list at call time, so a refill by reloadArticles is
		 * seen without recreating fragments.
		 */
		@Override
		public Article getArticle(int position) {
			return getArticlesList().get(position);
		}

		@Override
		public int getCount() {
			return this.count;
		}

		@Override
		public Fragment getItem(int i) {
			return this.fragments[i];
		}

		@Override
		public void onArticleShown(Article article, int position) {
			searchHintView.setText(TEBApplication.getInstance().getResources().getString(R.string.search_hint_text));
			if(position == 0){
				tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
				tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
				searchHintView.setTypeface(cnTypeface);
				languageButton.setImageResource(R.drawable.toogle_cn_selector);
			} else {
				tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
				tabLayout.setTabMode(TabLayout.MODE_FIXED);
				searchHintView.setTypeface(enTypeface);
				languageButton.setImageResource(R.drawable.toogle_en_selector);
			}
			setArticleTitle(Article.decodeTitle(article.getTitles(), position));
			setArticleRubric(Article.decodeTitle(article.getRubrics(), position));
			updateTocLabels(position);
		}

		@Override
		public void onArticleClicked(Article article) {
			Timber.i("TocHeaderView article clicked : "
					+ Article.decodeTitle(article.getFTitles(), 0));
			listener.openArticle(article);
		}

		@Override
		public void onFragmentResumed() {
			// Auto-scroll restarts, with an argument of 2000, each time a page fragment resumes;
			// onFragmentPaused stops it again.
			viewPager.startAutoScroll(2000);
		}

		@Override
		public void onFragmentPaused() {
			viewPager.stopAutoScroll();
		}

		/**
		 * Clears the listener of each TocHeaderFragment so the fragments stop calling back into
		 * this adapter. Placeholder Fragment pages are skipped because they were never given one.
		 */
		public void detachFragments() {
			if (fragments.length != 0) {
				for (int i = 0; i < fragments.length; i++) {
					if (fragments[i] instanceof TocHeaderFragment) {
						((TocHeaderFragment)fragments[i]).setListener(null);
					}
				}
			}
		}

		/**
		 * Re-runs onArticleShown for the article on the inner pager's current page with the given
		 * language index, which redraws the title, rubric, typefaces and tab labels.
		 */
		public void refreshPage(int languageIndex) {
			onArticleShown(this.articleList.get(viewPager.getCurrentItem()), languageIndex);
		}
	}

	public ArrayList<Article> getArticlesList() {
		return articles;
	}

	public TocHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public int getDarkBarHeight(){
		return this.darkBar.getHeight();
	}

	public int getTabLayoutHeight() {
		return this.tabLayout.getHeight();
	}

	/**
	 * The adapter is created in setupViewPager, so that must run before this.
	 */
	public void releaseFragments() {
		articlePagerAdapter.detachFragments();
	}

	/**
	 * Must run before any other method here, since every view field is bound in it; the
	 * constructor only stores the context.
	 */
	public void initViews(Context context) {

		inflate(context, R.layout.toc_header_view, this);

		this.viewPager = (CustomTocHeaderViewPager) findViewById(R.id.tocHeaderView_vp_images);
		this.darkBar = (LinearLayout) findViewById(R.id.tocHeaderView_ll_darkbar);
		this.indicator = (CircleIndicator) findViewById(R.id.tocHeaderView_indicator);
		this.titleView = (CustomTextView) findViewById(R.id.tocHeaderView_tv_title);
		this.rubricView = (CustomTextView) findViewById(R.id.tocHeaderView_tv_rubric);
		this.settingsButton = (ImageView) findViewById(R.id.tocHeaderView_iv_settings);
		this.filterButton = (ImageView) findViewById(R.id.tocHeaderView_iv_filter);
		this.highlightButton = (ImageView) findViewById(R.id.tocHeaderView_iv_open_highlight);
		this.languageButton = (ImageView) findViewById(R.id.tocHeaderView_iv_language);
		this.tabLayout = (TabLayout) findViewById(R.id.tocHeaderView_tl_tab);
		this.searchLayout = (RelativeLayout) findViewById(R.id.tocHeaderView_rl_search);
		this.searchHintView = (CustomTextView) findViewById(R.id.tv_search);

		// Routes the pager's touch callback to onUserTouch.
		this.viewPager.setListener(this);

		cnTypeface = TEBApplication.getInstance().getEconSansRegular();
		enTypeface = TEBApplication.getInstance().getMilo();

		// The starting state follows the same rule as onArticleShown: language index 0 gets the cn
		// typeface and icon, and any other index gets the en ones.
		if(BaseActivity2.getLanguageIndex() == 0) {
			tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
			tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
			searchHintView.setText(TEBApplication.getInstance().getResources().getString(R.string.search_hint_text));
			searchHintView.setTypeface(cnTypeface);
			this.languageButton.setImageResource(R.drawable.toogle_cn_selector);
		} else {
			tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
			tabLayout.setTabMode(TabLayout.MODE_FIXED);
			searchHintView.setText(TEBApplication.getInstance().getResources().getString(R.string.search_hint_text));
			searchHintView.setTypeface(enTypeface);
			this.languageButton.setImageResource(R.drawable.toogle_en_selector);
		}
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);

		this.settingsButton.setOnClickListener(this);
		this.languageButton.setOnClickListener(this);
		this.filterButton.setOnClickListener(this);
		this.searchLayout.setOnClickListener(this);
		this.highlightButton.setOnClickListener(this);

	}

	/**
	 * Loads the articles and builds the adapter first, so that the dot indicator attaches to a
	 * pager that already has its pages.
	 */
	public void setupViewPager(FragmentManager fm) {

		this.setViewpagerAdapter(fm);

		this.indicator.setViewPager(this.viewPager);
		this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int status) {
			}

			@Override
			public void onPageScrolled(int index, float offset, int diff) {
			}

			@Override
			public void onPageSelected(int index) {
			}
		});

	}

	/**
	 * Binds the tabs to the host's pager from getViewPager, so setListener must have been called
	 * first.
	 */
	public void setupTabs() {
		tabLayout.setupWithViewPager(listener.getViewPager());
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Unselected tab text keeps the fixed dark colour. The selected text and the
				// indicator take the colour that AppUtils.getHexColor returns for the tab
				// position.
				tabLayout.setTabTextColors(Color.parseColor("#1C1A1A"), Color.parseColor(AppUtils.getHexColor(tab.getPosition())));
				tabLayout.setSelectedTabIndicatorColor(Color.parseColor(AppUtils.getHexColor(tab.getPosition())));
				// The host pager then scrolls to the tapped tab, and the labels are rewritten in
				// the current language's typeface.
				listener.getViewPager().setCurrentItem(tab.getPosition(), true);
				updateTocLabels(BaseActivity2.getLanguageIndex());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		// Overwrites the tab texts that setupWithViewPager took from the host pager's page titles
		// with the names from toc_section_names.
		updateTocLabels(BaseActivity2.getLanguageIndex());
	}

	/**
	 * The TabLayout's first child holds one view group per tab. Each TextView inside tab j gets
	 * tocSectionNames[j], plus the cn typeface when languageIndex is 0 and the en typeface
	 * otherwise. With three tabs, names 0 to 2 are applied, so the array needs at least as many
	 * entries as there are tabs.
	 */
	private void updateTocLabels(int languageIndex) {
		String[] tocSectionNames = getResources().getStringArray(R.array.toc_section_names);
		ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
		int tabsCount = vg.getChildCount();
		for (int j = 0; j < tabsCount; j++) {
			ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
			int tabChildCount = vgTab.getChildCount();
			for (int i = 0; i < tabChildCount; i++) {
				View tabViewChild = vgTab.getChildAt(i);
				if (tabViewChild instanceof TextView) {
					TextView tabViewText = (TextView) tabViewChild;
					tabViewText.setText(tocSectionNames[j]);
					// Style 0 is Typeface.NORMAL.
					tabViewText.setTypeface(languageIndex == 0 ? cnTypeface : enTypeface, 0);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tocHeaderView_iv_settings:
			listener.openSettings();
			break;
		case R.id.tocHeaderView_iv_language:
			listener.toggleLanguage();
			// Reads the language index after toggleLanguage returns, so the icon matches any
			// change the host has just made.
			if(BaseActivity2.getLanguageIndex() == 0) {
				this.languageButton.setImageResource(R.drawable.toogle_cn_selector);
			} else {
				this.languageButton.setImageResource(R.drawable.toogle_en_selector);
			}
			break;
		case R.id.tocHeaderView_iv_filter:
			listener.openFilter();
			break;
		case R.id.tocHeaderView_iv_open_highlight:
			listener.openHighlights();
			break;
		case R.id.tocHeaderView_rl_search:
			listener.openSearch();
			break;
		default:
			break;
		}
	}

	/**
	 * Refills the existing list instead of replacing it, so the adapter's articleList reference
	 * stays valid. The adapter is then notified, but its page count stays as it was when built.
	 */
	public void reloadArticles() {
		if (this.articles != null) {
			this.articles.clear();
		}

		Cursor cursor = ContentStore.getInstance().queryRecentArticles(true);

		// A null cursor leaves the list empty.
		while (cursor != null && cursor.moveToNext()) {
			Article article = Article.fromCursor(cursor);
			this.articles.add(article);
		}

		if (cursor != null)
			cursor.close();

		if (articlePagerAdapter != null)
			articlePagerAdapter.notifyDataSetChanged();
	}

	/**
	 * The argument is passed to refreshPage as a language index, not as a page position.
	 */
	public void updateSelectedPage(int position) {
		articlePagerAdapter.refreshPage(position);
	}

	public void setListener(TocHeaderListener listener) {
		this.listener = listener;
	}

	public void setViewpagerAdapter(FragmentManager fm) {

		// A fresh list is created before the adapter, because ArticlePagerAdapter captures the
		// list in its field initialiser.
		this.articles = new ArrayList<Article>();
		Cursor cursor = ContentStore.getInstance().queryRecentArticles(true);

		while (cursor != null && cursor.moveToNext()) {
			Article article = Article.fromCursor(cursor);
			this.articles.add(article);
		}

		if (cursor != null)
			cursor.close();

		this.articlePagerAdapter = new ArticlePagerAdapter(fm);
		this.viewPager.setAdapter(articlePagerAdapter);
	}
}

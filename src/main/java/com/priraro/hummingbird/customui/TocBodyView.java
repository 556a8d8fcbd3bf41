/*
 * Table-of-contents body that shows four article lists in a view pager: a Latest page plus fixed
 * business, finance and technology slots. loadInBackground shows a progress view and starts a
 * thread that runs loadSections to fill the cursors and the section list. A main-thread runnable
 * then hides the progress view and builds TocPagerAdapter, which creates one TocSectionFragment
 * per page and gives it its cursor and rubric. reloadCursorsAsync later re-queries on a worker
 * thread and hands the new cursors to the fragments on the main thread. Scroll and idle events
 * from the fragments go out through TocBodyListener.
 */
package com.priraro.hummingbird.customui;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;

import app.analytics.AnalyticsTracker;
import app.article.TocSectionFragment;
import app.database.ContentStore;
import app.model.Rubric;

import java.util.ArrayList;

public class TocBodyView extends LinearLayout {

	/**
	 * Package-private so ApplyAdapterRunnable can set the adapter and hide the progress view;
	 * pagerAdapter stays null until that runnable runs, and refreshAdapter, propagateScroll and
	 * the page listener use it without a null check.
	 */
	TocPagerAdapter pagerAdapter;
	CustomTocSectionViewPager sectionPager;
	View progressLayout;
	private Context context;
	private ArrayList<Rubric> sections;
	private TocBodyListener listener;
	/**
	 * Indexed by page: 0 holds the latest articles and 1 to 3 hold the named sections; written on
	 * worker threads and read on the main thread.
	 */
	private Cursor[] sectionCursors;

	public TocBodyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews(context);	
    }
	
		/**
		 * Returns a cursor over the latest articles.
		 */
		private Cursor getCursorLatestArticles() {

				return ContentStore.getInstance().queryRecentArticles(false);	
		}

		/**
		 * Returns the ordered list of {@link Rubric} sections.
		 */
		private ArrayList<Rubric> getListSectionsOrdered() {

				return sections;
		}

		/**
		 * Runs on the worker thread. Cursor slots 1 to 3 are fixed by case-insensitive uuid, and
		 * sections is filled in the same slot order up to the first missing section. A missing
		 * section leaves its slot null.
		 */
		final void loadSections(){

				// Each call makes fresh arrays. Slot 0 and the Latest rubric are always filled, so
				// sections ends with between one and four entries.
				sectionCursors = new Cursor[4];

				sections = new ArrayList<>();
				// Page 0's rubric; persistSection reports page 0 as latest without reading this
				// uuid.
				sections.add(new Rubric("Latest", "{}", null, 0));

				sectionCursors[0] = getCursorLatestArticles();

				Cursor c;

				c = ContentStore.getInstance().querySections();
				Rubric[] slotRubrics = new Rubric[4];
				while (c.moveToNext()){
						Rubric r = Rubric.fromCursor(c);
						if (r.getUuid().equalsIgnoreCase("business")){
								sectionCursors[1] = ContentStore.getInstance().queryArticlesInSection(r.getUuid());
								slotRubrics[1] = r;
						} else if (r.getUuid().equalsIgnoreCase("finance") ||
								r.getUuid().equalsIgnoreCase("finance")) {
								sectionCursors[2] = ContentStore.getInstance().queryArticlesInSection(r.getUuid());
								slotRubrics[2] = r;
						} else if (r.getUuid().equalsIgnoreCase("technology")) {
								sectionCursors[3] = ContentStore.getInstance().queryArticlesInSection(r.getUuid());
								slotRubrics[3] = r;
						}
				}
				// Example: if business and technology are found but finance is not, sections
				// becomes [Latest, business] while cursor slot 3 is still set.
				for (int i = 1; i < slotRubrics.length && slotRubrics[i] != null; i++) {
						sections.add(slotRubrics[i]);
				}
				// Only the list cursor is closed here; the per-section cursors stay open for the
				// fragments.
				c.close();

		}

		/**
		 * Requires loadSections to have created the array; returns null for a slot whose section
		 * was not found.
		 */
		private Cursor getCursor(int position) {
				return sectionCursors[position];
		}

		private void persistSection(int i) {
				// Page 0 is tracked as latest. A page past the end of sections keeps rubricUuid
				// empty; for example, page 3 when only business was found.
				String rubricUuid = "";
				if (i == 0){
						rubricUuid = "latest";
				} else if (sections != null && sections.size() > i) {
							rubricUuid = sections.get(i).getUuid();
				}
				AnalyticsTracker.getInstance().trackSection(TEBApplication.getInstance()
						.getApplicationContext(), rubricUuid);
		}

		/**
		 * Replaces the section cursors with freshly queried ones.
		 */
		private void refreshCursors() {
				// Does nothing before loadSections has created the array. It overwrites only slots
				// whose section is found, so a slot whose section is gone keeps its earlier
				// cursor, and the sections list is not changed.
				if (sectionCursors != null) {
						sectionCursors[0] = getCursorLatestArticles();
						Cursor sectionsCursor = ContentStore.getInstance().querySections();
						while (sectionsCursor.moveToNext()) {
								Rubric r = Rubric.fromCursor(sectionsCursor);
								if (r.getUuid().equalsIgnoreCase("business")) {
										sectionCursors[1] = ContentStore.getInstance()
												.queryArticlesInSection(r.getUuid());

								} else if (r.getUuid().equalsIgnoreCase("finance") ||
										r.getUuid().equalsIgnoreCase("finance")) {
										sectionCursors[2] = ContentStore.getInstance()
												.queryArticlesInSection(r.getUuid());
								} else if (r.getUuid().equalsIgnoreCase("technology")) {
										sectionCursors[3] = ContentStore.getInstance()
												.queryArticlesInSection(r.getUuid());
								}
						}
						sectionsCursor.close();
				}
		}

		public ViewPager getBodyViewPager(){
				return sectionPager;
		}

		/**
		 * Call on the main thread, since it changes the progress view's visibility; the manager
		 * and context travel through the runnables to the adapter constructor.
		 */
		public void loadInBackground(FragmentManager manager, Context throwAwayCtx) {
			progressLayout.setVisibility(View.VISIBLE);
			Thread backgroundLoad = new Thread(new LoadSectionsRunnable(this, manager, throwAwayCtx));
				backgroundLoad.start();
		}

	/**
	 * Inflates the layout and sets up the section pager.
	 */
	public void initViews(Context context) {

		this.context = context;
		inflate(context, R.layout.toc_body_view, this);
		sectionPager = (CustomTocSectionViewPager) findViewById(R.id.tocBodyView_vp_articlelists);
		progressLayout = findViewById(R.id.pBar_layout);
		// With four pages, a limit of 4 covers the other three from any position, so no page's
		// fragment is destroyed when the user swipes.
		sectionPager.setOffscreenPageLimit(4);
		sectionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int i) {
				// Tracks every selection. The new page checks its last visible item only while the
				// host activity's page state is 1; this cast requires the view's context to be a
				// BaseActivity. Only page 0 gets its adapter flag set true.
				persistSection(i);
				if(((BaseActivity) TocBodyView.this.context).getPageState() == 1){
					((TocSectionFragment)pagerAdapter.getItem(i)).checkLastItemVisible();		
				}
				((TocSectionFragment)pagerAdapter.getItem(i)).saveScrollPosition(true);
				if(i > 0){
					((TocSectionFragment)pagerAdapter.getItem(i)).setAdapterFlag(false);
				}
				else{
					((TocSectionFragment)pagerAdapter.getItem(i)).setAdapterFlag(true);
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Re-reads the titles from resources, then refreshes the fragments that are already loaded;
	 * currentTab does not affect the result.
	 */
	public void refreshAdapter(int currentTab) {
		pagerAdapter.reloadTitles();
		pagerAdapter.refreshPending();
	}

	public void saveCurrentItem() {
		persistSection(sectionPager.getCurrentItem());
	}

	/**
	 * Forwards to the adapter, which updates every page except the one currently shown.
	 */
	public void propagateScroll(int newPosition, int offset) {
		pagerAdapter.propagateScroll(newPosition, offset);
	}

	public void setTocBodyViewListener(TocBodyListener listener) {
		this.listener = listener;	
	}
	
	public class TocPagerAdapter extends FragmentStatePagerAdapter implements TocSectionFragment.ScrollListener {

		/**
		 * Fixed at 4 whatever the size of sections, so pages with no found section still exist.
		 */
		final int pageCount = 4;
		private String[] sectionTitles;
		private ArrayList<Rubric> sectionList;
		
		private ArrayList<TocSectionFragment> fragments;
		
		public TocPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			// getPageTitle indexes this array by position, so the resource needs at least four
			// entries.
			sectionTitles = getResources().getStringArray(R.array.toc_section_names);
			sectionList = getListSectionsOrdered();
			fragments = new ArrayList<TocSectionFragment>();
 
			for (int i = 0; i < pageCount; i++) {
					Cursor cursor = getCursor(i);

				    // Page 0 always gets data because sections always starts with Latest. A later
				    // page gets setData only if sections reaches its index; otherwise its fragment
				    // exists but holds no data.
				    if (i == 0) {
						fragments.add(TocSectionFragment.newInstance(true));
						fragments.get(i).setData(cursor, true, i, sectionList.get(i));
					}
				    else {
						fragments.add(TocSectionFragment.newInstance(false));
						if(sectionList != null && sectionList.size() > i){
							fragments.get(i).setData(cursor, false, i, sectionList.get(i));			    	
				    	}
					}
				    // Every fragment reports scroll and idle events to this adapter, which relays
				    // them to the view's listener.
				    fragments.get(i).setScrollListener(this);
			}
		}
		
		/**
		 * Forwards the idle notification from a section to the listener.
		 */
		@Override
		public void onScrollIdle() {
			// Called without a null check, so setTocBodyViewListener must be called before any
			// fragment reports idle.
			listener.onReady();
		}
		
		@Override
		public Fragment getItem(int i) {
			return fragments.get(i);
		}

		@Override
		public int getCount() {
			return pageCount;
		}
		
	    @Override 
	    public CharSequence getPageTitle(int position) {
	         return sectionTitles[position];
	    }

		/**
		 * Relays scroll updates from individual sections to the enclosing listener.
		 */
		@Override
		public void onScrollPositionChanged(int yOffset, int hiddenTops) {
			listener.onSectionScrolled(yOffset, hiddenTops);
		}

		/**
		 * Refreshes the adapter of every section that has been loaded.
		 */		
		public void refreshPending(){
			int numSections = pageCount;
			for (int i = 0; i < numSections; i++){
				if (fragments.get(i).isLoaded()) {
					fragments.get(i).refreshAdapter();					
				}
			}
		}

		public void propagateScroll(int newPosition, int offset) {
			for (int i = 0;i < pageCount; i++) {
				// Skips the visible page, which is presumably the source of the scroll offset.
				if (i != sectionPager.getCurrentItem()) {
					fragments.get(i).onScrollChanged(newPosition, offset);
				}
			}			
		}

		public void reloadTitles() {
			sectionTitles = getResources().getStringArray(R.array.toc_section_names);
		}
	}

	/**
	 * Receives scroll and readiness events from the section pages.
	 */
	public interface TocBodyListener {
		public void onSectionScrolled(int yOffset, int hiddenTops);
		public void onReady();
	}

	/**
	 * Reloads the cursors in the background and notifies the adapter on the main thread.
	 */
	public void reloadCursorsAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Copies the references before refreshCursors overwrites slots, so the replaced
				// cursors can be closed after the fragments switch to the new ones.
				final Cursor[] oldCursors = sectionCursors == null ? null : sectionCursors.clone();
				refreshCursors();
				Handler UI_HANDLER = new Handler(Looper.getMainLooper());
				UI_HANDLER.post( new Runnable(){
					public void run(){
						if (pagerAdapter != null){
							// Bounded by sections, so pages without a found section get no data; i
							// == 0 tells the fragment it is the Latest page.
							for (int i = 0; i < pagerAdapter.getCount() && i < sections.size(); i++) {
								pagerAdapter.fragments.get(i).setData(getCursor(i), i == 0, i, sections.get(i));
							}
							pagerAdapter.refreshPending();
							pagerAdapter.notifyDataSetChanged();
						}
						if (oldCursors != null) {
							for (int i = 0; i < oldCursors.length; i++) {
								// Closes only cursors that were actually replaced. A slot that
								// refreshCursors left alone holds the same object and stays open,
								// and closing waits until the fragments have been given the new
								// cursors.
								if (oldCursors[i] != null && oldCursors[i] != sectionCursors[i]) {
									oldCursors[i].close();
								}
							}
						}
					}
				});
			}
		}).start();
	}
}

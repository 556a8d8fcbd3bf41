/*
 * Hosts two pages in a ViewPager, with a TabLayout above it: the bookmarked articles list at
 * position 0 and the highlights list at position 1. TabPagerAdapter creates or restores the pages
 * and records them in articlesFragment and highlightsFragment, which onClick later calls into. One
 * top-bar button changes role with the selected page: it shows a language toggle icon on the first
 * page and a filter icon on the second, and each page change swaps the icon and logs an analytics
 * screen event. The back button hands navigation to the hosting BaseActivity.
 */
package app.article;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priraro.hummingbird.BaseActivity;
import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;
import com.google.android.material.tabs.TabLayout;

import app.analytics.AnalyticsTracker;
import app.base.BaseActivity2;

public class MyArticlesParentFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * A single button with two roles; its icon follows the selected page and, on page 0, the
     * language index.
     */
    ImageView languageButton;
    TabLayout tabLayout;
    TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ImageView backButton;
    /**
     * Both page fields stay null until the pager creates or restores the matching page, and
     * onClick dereferences them.
     */
    MyArticlesFragment articlesFragment;
    MyHighlightsFragment highlightsFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * FragmentPagerAdapter keeps created pages in the child FragmentManager, so getItem runs only
     * when no fragment exists yet for a position; instantiateItem covers restored ones.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0 :
                    AnalyticsTracker.getInstance().trackSearchHomeScreen(TEBApplication.getInstance().getApplicationContext());
                    // Logs the search home screen event each time this page is newly created, in
                    // addition to page selection.
                    articlesFragment = new MyArticlesFragment();
                    return articlesFragment;
                case 1:
                    // Creating the highlights page sets all three language filter preferences to
                    // true before returning it. commit writes them synchronously, so
                    // MyHighlightsFragment.initViews reads them all as true and starts with every
                    // language shown.
                    highlightsFragment = new MyHighlightsFragment();
                    SharedPreferences defaultPrefs = AppPreferences.getPreferences();
                    SharedPreferences.Editor edit = defaultPrefs.edit();
                    edit.putBoolean(AppPreferences.chineseCheckedKey, true);
                    edit.putBoolean(AppPreferences.englishCheckedKey, true);
                    edit.putBoolean(AppPreferences.engChineseCheckedKey, true);
                    edit.commit();
                    return highlightsFragment;
                default:
                    // getCount is 2, so no other position is requested.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 gets the highlights title.
            return position == 0 ? getResources().getString(R.string.setting_myarticles) : getResources().getString(R.string.setting_myhighlight);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already held by the FragmentManager when one exists, else
            // the one from getItem; assigning it here keeps the fields pointing at restored pages
            // after recreation.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                articlesFragment = (MyArticlesFragment) item;
            } else {
                // Given a count of 2, this branch handles only position 1.
                highlightsFragment = (MyHighlightsFragment) item;
            }
            return item;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myarticle_parent, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews(View view) {

        languageButton = (ImageView) view.findViewById(R.id.myarticles_iv_language);
        // Index 0 shows the cn toggle icon, and any other index shows the en icon; the page-change
        // listener and onClick repeat this rule.
        if(BaseActivity2.getLanguageIndex() == 0) {
            languageButton.setImageResource(R.drawable.toogle_cn_selector);
        } else {
            languageButton.setImageResource(R.drawable.toogle_en_selector);
        }

        backButton = (ImageView) view.findViewById(R.id.myarticles_iv_back);
        backButton.setOnClickListener(this);

        languageButton.setOnClickListener(this);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // With only two pages, a limit of 2 keeps both created, so the fields stay valid while the
        // view exists.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page 0 restores the language icon and page 1 shows the filter icon; onClick
                // reads the selected tab to choose which action the same button performs.
                if (i == 0) {
                    if(BaseActivity2.getLanguageIndex() == 0) {
                        languageButton.setImageResource(R.drawable.toogle_cn_selector);
                    } else {
                        languageButton.setImageResource(R.drawable.toogle_en_selector);
                    }

                    AnalyticsTracker.getInstance().trackSearchHomeScreen(TEBApplication.getInstance().getApplicationContext());
                } else {
                    languageButton.setImageResource(R.drawable.toogle_filter_selector);
                    AnalyticsTracker.getInstance().trackLibraryScreen(TEBApplication.getInstance().getApplicationContext());
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Using the child FragmentManager ties the page fragments to this fragment's lifecycle.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // setupWithViewPager builds the tabs from getPageTitle, and the two setText calls then set
        // the same titles again, so both tabs must exist here.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(getResources().getString(R.string.setting_myarticles));
        tabLayout.getTabAt(1).setText(getResources().getString(R.string.setting_myhighlight));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myarticles_iv_back:
                ((BaseActivity) getActivity()).handleBackNavigation();
                break;
            case R.id.myarticles_iv_language:
                // highlightsFragment and articlesFragment are assigned in instantiateItem, so this
                // relies on the pager having created or restored both pages.
                if (tabLayout.getSelectedTabPosition() == 1) {
                    highlightsFragment.showFilterScreen();
                } else {

                    ((BaseActivity)getActivity()).notifyFragmentsVisible(false);
                    // On the articles page the click re-sets both tab titles and the language icon
                    // from the current language index, then refreshes the articles page's empty
                    // text.
                    tabLayout.getTabAt(0).setText(getResources().getString(R.string.setting_myarticles));
                    tabLayout.getTabAt(1).setText(getResources().getString(R.string.setting_myhighlight));
                    if(BaseActivity2.getLanguageIndex() == 0) {
                        languageButton.setImageResource(R.drawable.toogle_cn_selector);
                    } else {
                        languageButton.setImageResource(R.drawable.toogle_en_selector);
                    }
                    articlesFragment.showEmptyState();
                }
                break;
        }
    }



    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

}

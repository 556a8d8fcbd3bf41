/*
 * Launches the main screen offline, over a content provider filled with three sections and five
 * articles through ContentStore, then drives its views and checks what they show. setUp registers
 * the provider, makes the network unavailable, blocks the media browser binding and marks the app
 * as launched before, so that launch opens straight onto the contents. The local waitFor
 * alternates main-looper time with real sleeps, letting background loading and Picasso threads
 * report back. Helpers read the section pager, each page's list, the header title and the fragment
 * at the top of the back stack. Two tests also store an inside-cover advert and check that it is
 * paged before the contents.
 */
package com.priraro.hummingbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.priraro.hummingbird.database.ECProvider;
import com.priraro.hummingbird.model.json.ArticleJson;
import com.priraro.hummingbird.model.json.SectionJson;
import com.priraro.hummingbird.model.json.TocJson;
import com.priraro.hummingbird.utils.AppPreferences;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.article.AdFragment2;
import app.article.AdTocFragment;
import app.article.ArticleParentFragment;
import app.article.TocFragment;
import app.database.ContentStore;
import app.model.AdSlot;
import app.model.Advert;

/**
 * The main screen with a stored TOC: contents, article tap, section tabs, the script and font-size
 * panel, back, the inside-cover advert page, and the refresh that an application bus event starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class BaseActivityTest {

    /**
     * The provider's resolver, which every ContentStore apply call writes through.
     */
    private ContentResolver resolver;
    /**
     * Set by launch, so the helpers that read it may only be called after launch.
     */
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        // The provider must be registered before storeToc writes through the resolver.
        Robolectric.setupContentProvider(ECProvider.class, ECProvider.AUTHORITY);
        resolver = TEBApplication.getInstance().getContentResolver();
        try {
            // Picasso allows only one singleton per process, so later tests hit
            // IllegalStateException, which is ignored.
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
            // one Picasso per test process
        }
        // Offline, so the screen starts no syncs.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        // The connectivity broadcast is delivered by hand, so the receiver sees the offline state
        // before the activity starts.
        new NetworkBootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // No audio service to bind to here; the mini player stays unconnected.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.media.browse.MediaBrowserService");
        // A later launch: the first-launch subscription prompt has been shown.
        AppPreferences.getPreferences().edit().putInt(AppPreferences.langKey, 0)
                .putBoolean("has_been_already_launched", true).commit();
        // Every test begins with the same five stored articles.
        storeToc();
    }

    /**
     * Publication and modification share the date at 08:00 UTC, and titles come in en_GB, zh_CN
     * and zh_TW, in that order. Rubric and fly title are empty.
     */
    private static String article(String id, String section, String date, String en, String cn, String tw) {
        return "{\"article_id\":\"" + id + "\",\"section_id\":\"" + section + "\",\"publication_date\":\"" + date
                + "T08:00:00+0000\",\"last_modified_date\":\"" + date + "T08:00:00+0000\",\"is_public\":true,"
                + "\"body\":{\"title\":[{\"lang\":\"en_GB\",\"text\":\"" + en + "\"},{\"lang\":\"zh_CN\",\"text\":\"" + cn
                + "\"},{\"lang\":\"zh_TW\",\"text\":\"" + tw + "\"}],\"rubric\":[],\"fly_title\":[]}}";
    }

    /** As SplashActivity.applyToc stores a TOC sync: sections, then the articles. */
    private void storeToc() throws Exception {
        // Sections carry order_id 1 to 3, and articles are listed newest first, from 2024-03-05
        // down to 2024-03-01. The list assertions depend on both orders.
        String json = "{\"sections\":{\"new\":["
                + "{\"order_id\":1,\"section_id\":\"business\",\"data\":[{\"lang\":\"en_GB\",\"name\":\"Business\"}]},"
                + "{\"order_id\":2,\"section_id\":\"finance\",\"data\":[{\"lang\":\"en_GB\",\"name\":\"Finance\"}]},"
                + "{\"order_id\":3,\"section_id\":\"technology\",\"data\":[{\"lang\":\"en_GB\",\"name\":\"Technology\"}]}]},"
                + "\"articles\":{\"new\":["
                + article("b1", "business", "2024-03-05", "Harbour cranes go electric", "港口起重机改用电力", "港口起重機改用電力") + ","
                + article("f1", "finance", "2024-03-04", "Banks count coins", "银行数硬币", "銀行數硬幣") + ","
                + article("t1", "technology", "2024-03-03", "Chips get smaller", "芯片变小", "晶片變小") + ","
                + article("b2", "business", "2024-03-02", "Repair shops boom", "修理店兴旺", "修理店興旺") + ","
                + article("f2", "finance", "2024-03-01", "Bonds wobble", "债券波动", "債券波動") + "]}}";
        TocJson toc = new Gson().fromJson(json, TocJson.class);
        ContentStore store = ContentStore.getInstance();
        for (SectionJson section : toc.getSections().getNewSectionsJsonList()) {
            // All sections are queued and applied in one batch, before any article is stored.
            store.insertSection(section.getOldSection());
        }
        store.applyPendingOperations(resolver);
        for (ArticleJson articleJson : toc.getArticles().getNewArticleList()) {
            store.insertArticle(articleJson.getOldArticle());
            // Each article is applied on its own, right after it is queued.
            store.applyPendingOperations(resolver);
        }
    }

    /** A downloaded inside-cover advert, as the advert services store one. */
    private File storeInsideCoverAdvert() throws Exception {
        // The advert is a folder holding an index.html file; the test later expects the WebView to
        // load it by its file path.
        File folder = Files.createTempDirectory("InsideCoverAd").toFile();
        Files.write(new File(folder, "index.html").toPath(), "<html><body>Advert</body></html>".getBytes("UTF-8"));
        ContentStore store = ContentStore.getInstance();
        // The slot is inserted and applied first, so that it can be read back for its index.
        store.insertAdcm(new AdSlot(0, TEBApplication.NIGHT_MODE_ACCESS, 3, null, null, "issue"));
        store.applyPendingOperations(resolver);
        // Reads the slot back; the advert below is tied to the slot through its index.
        AdSlot slot = store.getAdcm(resolver, false, false);
        store.insertAd(new Advert("ad1", "2024-03-01", "Advertiser", "Campaign", false, true, "", "[]", "", "",
                slot.getIndex(), folder.getPath(), 0, true));
        store.applyPendingOperations(resolver);
        return folder;
    }

    private void launch() throws Exception {
        // visible() attaches the window so views are laid out, which the bitmap in the contents
        // test needs for a non-zero size.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().visible().get();
        // The pager's adapter and the first page's list are filled asynchronously, so launch
        // returns only once both exist.
        waitFor(() -> sectionPager() != null && sectionPager().getAdapter() != null && sectionList(0) != null);
    }

    /** Lets time pass on the main looper, and the screen's loading thread run, until done holds. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Ten-second deadline. Unlike ServerTestCase's waitFor, this one fails the test on timeout
        // instead of returning.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper advances before each check, so posted work gets a chance to run even when
            // done already holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private ViewPager sectionPager() {
        return activity.findViewById(R.id.tocBodyView_vp_articlelists);
    }

    private ListView sectionList(int position) {
        Fragment page = ((FragmentStatePagerAdapter) sectionPager().getAdapter()).getItem(position);
        // Returns null until the page's view has been created, which lets launch keep polling
        // instead of throwing.
        return page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.tocSectionFragment_listview);
    }

    /** The titles the list shows, below its spacer header. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Starts after the header rows and counts up to the adapter's count, which includes them.
        // With one spacer and five articles, positions 1 to 5 are read.
        for (int position = list.getHeaderViewsCount(); position < list.getAdapter().getCount(); position++) {
            // A null convertView makes the adapter build a new row for each position.
            View row = list.getAdapter().getView(position, null, list);
            titles.add(((TextView) row.findViewById(R.id.toc_item_tv_title)).getText().toString());
        }
        return titles;
    }

    private String headerTitle() {
        return ((TextView) activity.findViewById(R.id.tocHeaderView_tv_title)).getText().toString();
    }

    private Fragment topFragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        // The back stack entry's name is used as the fragment tag. An empty back stack would make
        // the index -1 and throw.
        return manager.findFragmentByTag(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName());
    }

    private void openFirstLatestArticle() throws Exception {
        ListView latest = sectionList(0);
        // The first article row sits right after the header rows.
        int position = latest.getHeaderViewsCount();
        latest.performItemClick(latest.getAdapter().getView(position, null, latest), position, latest.getAdapter().getItemId(position));
        waitFor(() -> topFragment() instanceof ArticleParentFragment);
    }

    @Test
    public void contentsShowFeaturedArticlesAndEachSectionsArticles() throws Exception {
        launch();

        assertTrue(topFragment() instanceof AdTocFragment);
        // Three header images, with the newest article as the header title.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.tocHeaderView_vp_images)).getAdapter().getCount());
        assertEquals("Harbour cranes go electric", headerTitle());
        // The first page lists all five articles, newest first. Pages 1 to 3 follow the sections'
        // order_id: business, finance, technology.
        assertEquals(Arrays.asList("Harbour cranes go electric", "Banks count coins", "Chips get smaller",
                "Repair shops boom", "Bonds wobble"), titles(sectionList(0)));
        assertEquals(Arrays.asList("Harbour cranes go electric", "Repair shops boom"), titles(sectionList(1)));
        assertEquals(Arrays.asList("Banks count coins", "Bonds wobble"), titles(sectionList(2)));
        assertEquals(Arrays.asList("Chips get smaller"), titles(sectionList(3)));

        // Cover images arrive from Picasso's threads.
        long until = System.currentTimeMillis() + 1500;
        // Waits 1.5 seconds of real time while the looper keeps running, so images can arrive
        // before the screen is drawn.
        waitFor(() -> System.currentTimeMillis() > until);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The picture is only written out for inspection; nothing asserts on it.
        File out = new File("target/screens/contents.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    @Test
    public void tapOnArticleOpensArticlePager() throws Exception {
        launch();

        openFirstLatestArticle();

        Fragment pager = topFragment();
        assertEquals("ArticleParentFragment", pager.getTag());
        // b1 is the newest article, so it is the first row of the latest list.
        assertEquals("b1", pager.getArguments().getString("id_article"));
        assertTrue(pager.getArguments().getBoolean("isTabLatestArticles"));
    }

    @Test
    public void sectionTabSwitchesTheList() throws Exception {
        launch();
        TabLayout tabs = activity.findViewById(R.id.tocHeaderView_tl_tab);
        // Four tabs: the latest articles plus the three stored sections.
        assertEquals(4, tabs.getTabCount());

        // Tab 2 is finance: 0 is latest, 1 is business and 2 is finance.
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, sectionPager().getCurrentItem());
        assertEquals(Arrays.asList("Banks count coins", "Bonds wobble"), titles(sectionList(sectionPager().getCurrentItem())));
    }

    @Test
    public void scriptAndFontSizePanelStoresTheChoiceAndRedrawsTheContents() throws Exception {
        // Language 1 with Chinese type 1 makes the header show the zh_CN title, as the next
        // assertion checks.
        AppPreferences.getPreferences().edit().putInt(AppPreferences.langKey, 1)
                .putInt(AppPreferences.chineseTypeKey, 1).commit();
        launch();
        assertEquals("港口起重机改用电力", headerTitle());

        // Picks traditional script and the large font, then closes the panel.
        activity.findViewById(R.id.tocLanguageScreen_tv_traditional).performClick();
        activity.findViewById(R.id.tocLanguageScreen_tv_large).performClick();
        activity.findViewById(R.id.close_fontsize_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Traditional script is stored as Chinese type 2.
        assertEquals(2, AppPreferences.getPreferences().getInt(AppPreferences.chineseTypeKey, 0));
        assertEquals(TEBApplication.FONT_SIZE_LARGE, AppPreferences.getPreferences().getInt(AppPreferences.fontSizeKey, 0));
        // The language index 2 matches zh_TW's position in the stored titles.
        assertEquals(2, app.base.BaseActivity2.getLanguageIndex());
        // Both the header and the first list row are redrawn in the traditional title.
        assertEquals("港口起重機改用電力", headerTitle());
        assertEquals("港口起重機改用電力", titles(sectionList(0)).get(0));
    }

    @Test
    public void backFromAnOpenedArticleReturnsToTheContents() throws Exception {
        launch();
        openFirstLatestArticle();

        activity.onBackPressed();
        // Back pops the article, leaving the contents as the only back stack entry.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);

        Fragment top = topFragment();
        assertTrue(top instanceof AdTocFragment);
        assertTrue(top.isVisible());
    }

    @Test
    public void insideCoverAdvertShowsBeforeTheContents() throws Exception {
        File advert = storeInsideCoverAdvert();
        launch();

        ViewPager pager = activity.findViewById(R.id.pager);
        // Two pages: the advert first, then the contents.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // For an existing page, instantiateItem returns that page's fragment, so its view can be
        // read.
        Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        assertTrue(first instanceof AdFragment2);
        WebView web = first.getView().findViewById(R.id.video_enabled_web_view);
        // The lang query is en_GB because setUp stored language 0.
        assertEquals("file://" + advert.getPath() + "/index.html?lang=en_GB", shadowOf(web).getLastLoadedUrl());

        first.getView().findViewById(R.id.ad_iv_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the advert moves the pager on to the contents page.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof TocFragment);
    }

    @Test
    public void busEventAfterAnAdvertDownloadRebuildsTheContentsWithTheAdvertFirst() throws Exception {
        launch();
        Fragment before = topFragment();
        // Before the advert is stored, the contents pager has only one page.
        assertEquals(1, ((ViewPager) before.getView().findViewById(R.id.pager)).getAdapter().getCount());
        storeInsideCoverAdvert();

        // The test publishes a plain Object and expects the contents to be rebuilt with the advert
        // already stored.
        TEBApplication.getInstance().getEventBus().publish(new Object());
        // Waits for a different fragment at the top that has its view, so the old fragment is not
        // checked by mistake.
        waitFor(() -> topFragment() != before && topFragment().getView() != null);

        // The rebuild replaces the contents instead of adding to the back stack, so there is still
        // one entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(2, ((ViewPager) topFragment().getView().findViewById(R.id.pager)).getAdapter().getCount());
    }
}

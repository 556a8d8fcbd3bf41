/*
 * Checks the audio control on harbour-cranes' row in the contents list. The download writes the
 * track and sets the stored status, and a keep period chosen in settings makes deleteExpiredAudio
 * remove an old track. A locked article offers the paywall instead. row rebuilds the list row from
 * the first pager page's adapter so that it reflects the current cursor, and status reads the
 * article's audio download status back from ContentStore.
 */
package app.article;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.StartHost;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.database.ContentStore;
import app.dialogs.SubscribeFragment;

/** An article's audio from the contents list: download, the keep-period clean-up and the lock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.JobHost.class)
public class TocAudioTest {
    private static final String FOLDER = "harbour-cranes";
    /**
     * This is the track's path under AppUtils.filesDir, where the download writes and the clean-up
     * deletes.
     */
    private final File track = new File(AppUtils.filesDir + "/te/" + FOLDER + "/economistgbr/audio/harbour-cranes.wav");
    private MainScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = MainScreen.open();
    }

    @After
    public void tearDown() {
        screen.close();
    }

    /** The row of the latest-articles list that shows the article, bound afresh. */
    private View row(String folder) {
        ViewPager pager = screen.activity.findViewById(R.id.tocBodyView_vp_articlelists);
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0);
        ListView list = page.getView().findViewById(R.id.tocSectionFragment_listview);
        // The loop starts past the header views, whose positions hold no cursor row, and compares
        // each row's article_folder column. A fresh view is built with a null convertView, so it
        // is bound from the current data.
        for (int position = list.getHeaderViewsCount(); position < list.getAdapter().getCount(); position++) {
            Cursor cursor = (Cursor) list.getAdapter().getItem(position);
            if (folder.equals(cursor.getString(cursor.getColumnIndexOrThrow("article_folder")))) {
                return list.getAdapter().getView(position, null, list);
            }
        }
        // Fails with the folder's name when no row holds it.
        throw new AssertionError(folder + " is not listed");
    }

    private static int status() {
        return ContentStore.getInstance().getArticle(TEBApplication.getInstance().getContentResolver(), FOLDER, true)
                .getAudioDownloadStatus();
    }

    @Test
    public void theAudioButtonDownloadsTheTrack() throws Exception {
        // AudioDownloadTask makes the folder under the app's files dir and writes under
        // AppUtils.filesDir, which keeps the first test's files dir; in the app both are one.
        track.getParentFile().mkdirs();
        row(FOLDER).findViewById(R.id.audio_icon_download_play).performClick();

        // Waits for the stored status to reach 2, then compares the written track byte for byte
        // with the file under stubs/data/assets/audio.
        assertTrue(MainScreen.waitFor(() -> status() == 2));
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/assets/audio/harbour-cranes.wav").toPath()),
                Files.readAllBytes(track.toPath()));
    }

    @Test
    public void audioOlderThanTheChosenKeepPeriodIsRemovedAtTheNextStart() throws Exception {
        screen.toc().openSettings();
        screen.top().getView().findViewById(R.id.settings_rl_audio_delete_layout).performClick();
        ListView periods = screen.top().getView().findViewById(R.id.audio_delete_options_listview);
        // Option 0 of the keep-period list is expected to store 7 under AudioDelete.
        periods.performItemClick(periods.getAdapter().getView(0, null, periods), 0, 0);
        assertEquals(7, AppPreferences.getPreferences().getInt("AudioDelete", -1));

        // A track downloaded and last opened eight days ago.
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), new byte[] {1, 2, 3});
        ContentValues downloaded = new ContentValues();
        downloaded.put("audio_download_status", 2);
        // Eight days ago is past the 7-day period chosen above, so the track counts as expired.
        // For example, with today as day 10, the last open on day 2 lies 8 days back.
        downloaded.put("audio_last_open_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        ContentStore.getInstance().updateArticleValues(FOLDER, downloaded);

        // What SplashActivity's start-up clean-up runs.
        ContentStore.getInstance().deleteExpiredAudio();

        // Both the file and the stored status are cleared, with the status back at 0.
        assertFalse(track.exists());
        assertEquals(0, status());
    }

    @Test
    public void aNonSubscribersLockedArticleOffersTheSubscriptionInsteadOfItsAudio() throws Exception {
        ContentValues locked = new ContentValues();
        locked.put("is_public", 0);
        // With is_public at 0, the row shows its lock icon once an idle has let the list refresh.
        ContentStore.getInstance().updateArticleValues(FOLDER, locked);
        MainScreen.idle();
        View row = row(FOLDER);
        assertEquals(View.VISIBLE, row.findViewById(R.id.toc_item_lock).getVisibility());

        row.findViewById(R.id.audio_icon_download_play).performClick();
        MainScreen.idle();

        assertNotNull(MainScreen.find(screen.activity.getSupportFragmentManager(), SubscribeFragment.class));
        // The tap leaves the status at 0 and writes no track, while a SubscribeFragment appears
        // among the activity's fragments.
        assertEquals(0, status());
        assertFalse(track.exists());
    }
}

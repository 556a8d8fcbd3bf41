package app.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.StartHost;
import com.tealium.library.Tealium;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The contents' first page: what the tracker hears of it, and its list after an update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartHost.JobHost.class)
public class TocScreenTrackingTest {
    private MainScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = MainScreen.open();
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void openingTheContentsTracksTheLatestPageView() throws Exception {
        // The tracker sends from its own executor.
        assertTrue(MainScreen.waitFor(() -> Tealium.getInstance("main").getRecords().stream().anyMatch(record ->
                "view".equals(record.type)
                        && "screen.load.auto.dataLayer.load".equals(record.name)
                        && "toc_section".equals(record.data.get("event_type"))
                        && "toc.|latest".equals(record.data.get("content")))));
    }

    @Test
    public void anArticleUpdateKeepsTheContentsListed() throws Exception {
        ListView latest = screen.toc().getView().findViewById(R.id.tocSectionFragment_listview);
        int rows = latest.getAdapter().getCount();
        assertTrue(rows > 1);

        // As the issue update service announces new articles.
        screen.activity.sendBroadcast(new Intent("run_application").setPackage(screen.activity.getPackageName())
                .putExtra("isTocArticleUpdate", true));
        // The cursors are queried on a thread of their own and handed over on the main thread.
        StartHost.waitFor(() -> false, 1000);

        assertEquals(rows, latest.getAdapter().getCount());
    }
}

package app.article;

import static org.junit.Assert.assertTrue;

import com.priraro.hummingbird.StartHost;
import com.tealium.library.Tealium;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Opening the main screen reaches the tracker as the view of its first TOC page. */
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
}

/*
 * Checks that AnalyticsTracker events reach the tracking instance named "main" with the expected
 * names and data fields. Tracking is handed to a background task, so awaitRecord polls the
 * instance's record list until the wanted record is there.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;

import app.model.Advert;
import app.model.Article;

import com.tealium.library.Tealium;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /** Waits for the background task to hand its record number {@code count} to the tracking instance. */
    private static Tealium.Record awaitRecord(int count) throws InterruptedException {
        Tealium tealium = Tealium.getInstance("main");
        assertNotNull("the application set up tracking", tealium);
        // Polls up to 500 times, 10 ms apart, about five seconds in all; count is 1-based and
        // records build up within a test, so the second event tracked is awaited with 2.
        for (int i = 0; i < 500; i++) {
            List<Tealium.Record> records = tealium.getRecords();
            if (records.size() >= count) {
                return records.get(count - 1);
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below exists only to satisfy the compiler.
        fail("no event tracked");
        return null;
    }

    @Test
    public void likeFromSearchResultReachesTrackingWithItsContent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Article article = new Article("a1", "Finance", "b1", "{\"en_GB\":\"Rates rise, again\"}", "", "", null,
                true, null, false, "", "", false, "", 0, false, "rates");

        AnalyticsTracker.getInstance().trackLikeAdd(context, article, false, true, "rates", false, "", "en");

        Tealium.Record record = awaitRecord(1);
        assertEquals("event", record.type);
        assertEquals("content.interact.manual.click.likeAdd", record.name);
        assertEquals("like_add", record.data.get("event_type"));
        assertEquals("a1", record.data.get("article_id"));
        assertEquals("finance", record.data.get("section"));
        // Section and title are expected lowercased, with punctuation dropped and words joined by
        // underscores: "Finance" and "Rates rise, again" become "finance" and "rates_rise_again".
        assertEquals("article.|finance|rates_rise_again", record.data.get("content"));
        // The search term "rates" given to trackLikeAdd is expected as the origin "search.rates".
        assertEquals("search.rates", record.data.get("content_origin"));
        assertEquals("en", record.data.get("content_language"));
    }

    @Test
    public void advertViewTimeDropsTheFirstThreeSecondsOnlyAboveThree() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Advert advert = new Advert("ad1", "", "Blue Sky Air", "Spring, Fares", false, false, "", "", "", "", 1, "", 0, true);

        AnalyticsTracker.getInstance().trackAdvertViewTime(context, advert, 7800);
        Tealium.Record longView = awaitRecord(1);
        AnalyticsTracker.getInstance().trackAdvertViewTime(context, advert, 3999);
        Tealium.Record shortView = awaitRecord(2);

        assertEquals("advert.interact.auto.view.timeSpent", longView.name);
        assertEquals("advert.|blue_sky_air|spring_fares", longView.data.get("content"));
        // time_spent is expected in whole seconds: 7800 ms gives 7, which is above three, so 3 is
        // taken off to leave 4; 3999 ms gives 3, not above three, so it stays 3.
        assertEquals("4", longView.data.get("time_spent"));
        assertEquals("3", shortView.data.get("time_spent"));
    }
}

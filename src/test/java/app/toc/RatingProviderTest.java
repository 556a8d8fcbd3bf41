/*
 * Checks that starting a rating from a plain activity launches a VIEW intent for the app store
 * page that AppStore.GOOGLE_PLAY holds.
 */
package app.toc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.model.AppStore;

/** Rating the app, as the rating prompt asks the provider to. */
@RunWith(RobolectricTestRunner.class)
public class RatingProviderTest {

    @Test
    public void ratingOpensTheStorePageOfTheBuildsStore() throws Exception {
        // The rating prompt's screen.
        Activity prompt = Robolectric.buildActivity(Activity.class).setup().get();

        // An empty map is enough; the expected intent does not depend on any of its entries.
        new RatingProvider().startRating(prompt, new HashMap<>());

        // Robolectric records intents started from the activity, so the rating's launch can be
        // read back without a store app installed.
        Intent store = shadowOf(prompt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(AppStore.GOOGLE_PLAY.getUrl(), store.getDataString());
    }
}

/*
 * Tests the application's FavouritesManager against a ContentServer shared by the class. Its
 * callbacks arrive asynchronously, so each one appends a label to events and the test uses
 * StandIn.waitFor to poll for a condition before it goes on. Waiting after each call keeps the
 * order of the labels fixed, which the final assertions rely on.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class FavouritesManagerTest {

    private static ContentServer server;
    private FavouritesManager favourites;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        StandIn.pointAt(server);
        // The manager is the application's shared instance rather than one made for the test.
        favourites = TEBApplication.getInstance().getFavouritesManager();
    }

    @Test
    public void likeBookmarkAndLikeCountReachTheArticleScreen() throws Exception {
        String token = StandIn.signIn();
        // The callback is registered under the article id used by the calls below; each method
        // only records a label.
        favourites.registerCallback("night-markets", new FavouritesManager.ArticleCallback() {
            @Override
            public void onLikeRemoved(boolean liked) {
                events.add("unliked");
            }

            @Override
            public void onBookmarkRemoved(boolean updated) {
                events.add("unbookmarked");
            }

            @Override
            public void onLikeAdded(boolean liked) {
                events.add("liked");
            }

            @Override
            public void onBookmarkAdded(boolean updated) {
                events.add("bookmarked");
            }

            @Override
            public void onCountLoaded(int count) {
                events.add("count " + count);
            }

            @Override
            public void onError(String message) {
                events.add("error: " + message);
            }
        });

        // Each call waits for its own label before the next starts; without this the three results
        // could arrive in any order.
        favourites.updateLike(StandIn.USER_ID, token, "night-markets", true);
        StandIn.waitFor(() -> events.size() == 1);
        favourites.likeArticle(StandIn.USER_ID, token, "night-markets");
        StandIn.waitFor(() -> events.size() == 2);
        favourites.fetchFavouriteCount("night-markets");
        StandIn.waitFor(() -> events.size() == 3);

        // The expected order is liked from updateLike, bookmarked from likeArticle, and a count of
        // 1 after the single like.
        assertEquals(Arrays.asList("liked", "bookmarked", "count 1"), events);
    }

    @Test
    public void syncSendsEveryLikeAndBookmarkMadeOffline() throws Exception {
        final String token = StandIn.signIn();
        // rain-and-towers is in both local lists, so the sync must push it as a like and as a
        // bookmark.
        AppUtils.saveLikes(new ArrayList<>(Arrays.asList("repair-shops", "rain-and-towers")));
        AppUtils.saveBookmarks(new ArrayList<>(Arrays.asList("seed-libraries", "rain-and-towers")));
        favourites.setSyncListener(() -> events.add("synced"));

        // The sync listener adds synced once the merge is done, which is the signal to wait for.
        favourites.syncFavourites(StandIn.USER_ID, token);
        StandIn.waitFor(() -> !events.isEmpty());
        // The pushes start once the merge is done; a successful like push saves the emptied unlikes.
        StandIn.waitFor(() -> AppPreferences.getService().getString("unlikes") != null);

        // The likes are read back from the server, not from local storage.
        String likes = ApiClient.getFavorites(StandIn.USER_ID, token).getJSONObject("favorites").getJSONArray("likes").toString();
        assertTrue(likes, likes.contains("\"repair-shops\"") && likes.contains("\"rain-and-towers\""));
        // The bookmarks are polled, since their push may finish after the likes; an exception
        // while reading counts as not yet done.
        StandIn.waitFor(() -> {
            try {
                String bookmarks = ApiClient.getFavorites(StandIn.USER_ID, token).getJSONObject("favorites").getJSONArray("bookmarks").toString();
                return bookmarks.contains("\"seed-libraries\"") && bookmarks.contains("\"rain-and-towers\"");
            } catch (Exception e) {
                return false;
            }
        });
    }
}

/*
 * Sends per-article like, bookmark and like-count requests, and a full favourites sync, to
 * ApiClient. Each request runs as an AsyncTask on the application's thread pool. Every task
 * retries its request up to five times while it yields null. The per-article tasks then report, on
 * the main thread, to the ArticleCallback registered for that article ID, if there is one.
 * syncFavourites merges the server's likes and bookmarks into the application's offline manager,
 * gathers local-only entries and pending unlikes and unbookmarks into indexed parameter maps, and
 * hands them to syncLikes and syncBookmarks, which clear the pending removals once the server
 * accepts them. A callback must be registered before a reply arrives, or that reply is dropped.
 */
package api;

import android.os.AsyncTask;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.UserActions;

import timber.log.Timber;

/**
 * Holds the per-article callbacks and the single sync listener that are shared by every task
 * started from this instance; the callback map is read in onPostExecute on the main thread.
 */
public class FavouritesManager {
    /**
     * Keeps at most one callback per article ID, and registering again for the same ID replaces
     * the earlier one. Results for an ID with no entry are dropped without notice.
     */
    private Map<String, ArticleCallback> callbacks = new HashMap();
    /**
     * Notified by syncFavourites after it has started the follow-up sync requests; while this is
     * null, no one is notified.
     */
    private SyncListener syncListener;

    /**
     * Sends ApiClient.addBookmarks for the article and, on success, reports onBookmarkAdded(true)
     * to that article's callback; a null reply after all retries reports a connection message
     * instead.
     */
    public void likeArticle(final String userId, final String token, final String articleId) {
        new AsyncTask<Void, Void, JSONObject>() {
            // Turns any exception from the API call into null, so doInBackground counts it as a
            // failed attempt and tries again.
            public JSONObject request() {
                try {
                    return ApiClient.addBookmarks(userId, token, articleId);
                } catch (Exception e) {
                    return null;
                }
            }

            protected JSONObject doInBackground(Void... voids) {
                JSONObject response = null;
                // With retries starting at 5, the loop makes at most five calls. It stops at the
                // first non-null reply, or after the fifth null one and returns null. A reply
                // carrying error true is non-null and so is not retried.
                int retries = 5;
                while (response == null) {
                    if (retries <= 0) {
                        break;
                    }
                    response = request();
                    retries--;
                }
                return response;
            }

            // Runs on the main thread once the background work ends, so the callback methods are
            // invoked there.
            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                if (FavouritesManager.this.callbacks != null) {
                    try {
                        // The outer branch covers a null reply or a set error flag. Because
                        // getBoolean throws when the key is missing, a reply without an error
                        // field goes to the catch below and no callback fires.
                        if (response == null || response.getBoolean("error")) {
                            // Inside the outer branch this test is true only for a null reply,
                            // since a non-null reply only gets here with error true. Example: null
                            // gives the connection message, and {error:true, message:"x"} gives
                            // onError("x").
                            if (response == null || !response.getBoolean("error")) {
                                if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                                    ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onError("Connection Problem,Please try again later");
                                }
                            } else if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                                ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onError(response.getString("message"));
                            }
                        } else if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                            ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onBookmarkAdded(true);
                        }
                    } catch (JSONException e) {
                        // A malformed reply ends here with only a stack trace, and the registered
                        // callback hears nothing.
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new Void[0]);
    }

    /**
     * The callback receives results for any later request on this ID, including requests that are
     * already running.
     */
    public void registerCallback(String articleId, ArticleCallback articleCallback) {
        this.callbacks.put(articleId, articleCallback);
    }

    /**
     * Sends ApiClient.likeArticle with the requested state and, on success, passes the same like
     * flag to onLikeAdded.
     */
    public void updateLike(final String userId, final String token, final String articleId, final boolean like) {
        new AsyncTask<Void, Void, JSONObject>() {
            public JSONObject request() {
                try {
                    return ApiClient.likeArticle(userId, token, articleId, like);
                } catch (Exception e) {
                    return null;
                }
            }

            protected JSONObject doInBackground(Void... voids) {
                JSONObject response = null;
                int retries = 5;
                while (response == null) {
                    if (retries <= 0) {
                        break;
                    }
                    response = request();
                    retries--;
                }
                return response;
            }

            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                if (FavouritesManager.this.callbacks != null) {
                    try {
                        // Same three-way split as likeArticle, except that a null reply gives
                        // "Connection failed.".
                        if (response == null || response.getBoolean("error")) {
                            if (response == null || !response.getBoolean("error")) {
                                if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                                    ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onError("Connection failed.");
                                }
                            } else if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                                ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onError(response.getString("message"));
                            }
                        } else if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                            ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onLikeAdded(like);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new Void[0]);
    }

    /**
     * Drops every registered callback, so replies that arrive later are ignored for all articles.
     */
    public void clearCallbacks() {
        this.callbacks.clear();
    }

    public SyncListener getSyncListener() {
        return this.syncListener;
    }

    /**
     * Fetch all the favourites from the server to update local managed objects.
     */
    public void syncFavourites(final String userId, final String token) {
        new AsyncTask<Void, Void, JSONObject>() {
            public JSONObject request() {
                try {
                    return ApiClient.getFavorites(userId, token);
                } catch (Exception e) {
                    return null;
                }
            }

            protected JSONObject doInBackground(Void... voids) {
                JSONObject response = null;
                int retries = 5;
                while (response == null) {
                    if (retries <= 0) {
                        break;
                    }
                    response = request();
                    retries--;
                }
                return response;
            }

            // Any failure below returns before the offline manager is replaced, so local state
            // stays as it was and the sync listener is not called.
            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                try {
                    if (response == null || response.getBoolean("error")) {
                        if (response == null || !response.getBoolean("error")) {
                            Timber.e("Error getting the Favourites collection");
                        } else {
                            Timber.i(response.getString("message"));
                        }
                        return;
                    }
                    // Replaces the application's offline manager with the result of
                    // UserActions.fromPrefs for this user and token; every later step reads it
                    // back through getOfflineManager.
                    TEBApplication.getInstance()
                            .setOfflineManager(UserActions.fromPrefs(userId, token));
                    // Both arrays must exist under favorites. A missing key throws JSONException,
                    // which is caught at the end, and the merge and uploads are then skipped.
                    JSONArray jArryLikes = response.getJSONObject("favorites").getJSONArray("likes");
                    ArrayList<String> arrayLikes = new ArrayList();
                    JSONArray jArryBookmarks = response.getJSONObject("favorites").getJSONArray("bookmarks");
                    ArrayList<String> arrayBookmarks = new ArrayList();
                    if (jArryLikes != null) {
                        for (int i = 0; i < jArryLikes.length(); i++) {
                            // Each entry is stored as its string form, so a numeric ID such as 42
                            // becomes "42" and is compared as a string against the local lists.
                            arrayLikes.add(jArryLikes.get(i).toString());
                        }
                    }
                    if (jArryBookmarks != null) {
                        for (int i = 0; i < jArryBookmarks.length(); i++) {
                            arrayBookmarks.add(jArryBookmarks.get(i).toString());
                        }
                    }
                    int j;
                    // Sync local MO Likes
                    for (j = 0;j < arrayLikes.size(); j++) {
                        // A server like is added locally only if it is neither already liked nor
                        // pending as an unlike, so a local unlike made since the last sync takes
                        // precedence over the server.
                        if (!TEBApplication.getInstance()
                                .getOfflineManager()
                                .getLikes()
                                .contains(arrayLikes.get(j)) && !TEBApplication.getInstance()
                                .getOfflineManager()
                                .getUnlikes()
                                .contains(arrayLikes.get(j))) {
                            TEBApplication.getInstance()
                                    .getOfflineManager()
                                    .getLikes()
                                    .add(arrayLikes.get(j));
                        }
                    }
                    // Sync local MO Bookmarks
                    for (j = 0;j < arrayBookmarks.size(); j++) {
                        // Same rule for bookmarks: a pending unbookmark keeps a server bookmark
                        // from being added back.
                        if (!TEBApplication.getInstance()
                                .getOfflineManager()
                                .getBookmarks()
                                .contains(arrayBookmarks.get(j)) && !TEBApplication.getInstance()
                                .getOfflineManager()
                                .getUnbookmarks()
                                .contains(arrayBookmarks.get(j))) {
                            TEBApplication.getInstance()
                                    .getOfflineManager()
                                    .getBookmarks()
                                    .add(arrayBookmarks.get(j));
                        }
                    }

                                            /*
                                             * Find Likes that are not synced to the server
                                             */
                    ArrayList<String> myLikes = TEBApplication.getInstance()
                            .getOfflineManager()
                            .getLikes();
                    // Server likes were just merged in, so the local likes missing from the server
                    // list are those made on the device. Example: with server [a, b], local likes
                    // [b, c] and unlikes [a], a is skipped and b is already present, so
                    // notSyncedLikes is [c].
                    ArrayList<String> notSyncedLikes = new ArrayList();
                    for (j = 0; j < myLikes.size(); j++) {
                        if (!arrayLikes.contains(myLikes.get(j))) {
                            notSyncedLikes.add(myLikes.get(j));
                        }
                    }
                    Map<String, String> likeParams = new HashMap();
                    for (j = 0; j < notSyncedLikes.size(); j++) {
                        // Keys are indexed from zero per list: liked_article_ids[0],
                        // liked_article_ids[1] and so on. Continuing the example, this sets
                        // liked_article_ids[0]=c.
                        likeParams.put("liked_article_ids[" + j + "]", notSyncedLikes.get(j));
                    }

                    myLikes = TEBApplication.getInstance()
                            .getOfflineManager()
                            .getUnlikes();
                    for (j = 0; j < myLikes.size(); j++) {
                        // Every pending unlike is sent, each with its own index from zero. The
                        // distinct key prefix keeps these from overwriting the liked entries. In
                        // the example this adds unliked_article_ids[0]=a.
                        likeParams.put("unliked_article_ids[" + j + "]", myLikes.get(j));
                    }
                                         /*
                                             * Find Bookmarks that are not synced to the server
                                             */
                    ArrayList<String> myBookmarks = TEBApplication.getInstance()
                            .getOfflineManager()
                            .getBookmarks();
                    ArrayList<String> notSyncedBookmarks = new ArrayList();
                    for (j = 0; j < myBookmarks.size(); j++) {
                        if (!arrayBookmarks.contains(myBookmarks.get(j))) {
                            notSyncedBookmarks.add(myBookmarks.get(j));
                        }
                    }
                    Map<String, String> bookmarkParams = new HashMap();
                    for (j = 0; j < notSyncedBookmarks.size(); j++) {
                        bookmarkParams.put("bookmarked_article_ids[" + j + "]", notSyncedBookmarks.get(j));
                    }

                    // All pending unbookmarks are sent in full, whether or not the server still
                    // lists them as bookmarked.
                    myBookmarks = TEBApplication.getInstance().getOfflineManager().getUnbookmarks();
                    for (j = 0; j < myBookmarks.size(); j++) {
                        bookmarkParams.put("unbookmarked_article_ids[" + j + "]", myBookmarks.get(j));
                    }
                        /*
                         * Sync to the server on the Likes/Bookmarks
                         */
                    if (bookmarkParams.size() != 0) {
                        // Called only when there is something to send. syncBookmarks and syncLikes
                        // run as separate tasks on the pool and may finish in either order.
                        syncBookmarks(userId, token, bookmarkParams);
                    }
                    if (likeParams.size() != 0) {
                        syncLikes(userId, token, likeParams);
                    }
                    // The listener fires as soon as the uploads are started, before their replies
                    // arrive. It therefore sees the merged local lists but not the outcome of the
                    // uploads.
                    if (FavouritesManager.this.getSyncListener() != null) {
                        FavouritesManager.this.syncListener.onSynced();
                    }
                } catch (JSONException e) {
                    // By this point the offline manager has already been replaced, but no merge or
                    // upload takes place.
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new Void[0]);
    }

    /**
     * @param articleId the article whose like count is fetched
     */
    public void fetchFavouriteCount(final String articleId) {
        // Requests the article's like count and passes the reply's integer count field to
        // onCountLoaded. Unlike the other per-article tasks, a parse failure here is logged
        // through Timber rather than printed.
        new AsyncTask<Void, Void, JSONObject>() {
            public JSONObject request() {
                try {
                    return ApiClient.countLikes(articleId);
                } catch (Exception e) {
                    return null;
                }
            }

            protected JSONObject doInBackground(Void... voids) {
                JSONObject response = null;
                int retries = 5;
                while (response == null) {
                    if (retries <= 0) {
                        break;
                    }
                    response = request();
                    retries--;
                }
                return response;
            }

            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                if (FavouritesManager.this.callbacks != null) {
                    try {
                        // A reply without a count field makes getInt throw and lands in the catch,
                        // so no callback fires.
                        if (response == null || response.getBoolean("error")) {
                            if (response == null || !response.getBoolean("error")) {
                                if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                                    ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onError("Connection failed.");
                                }
                            } else if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                                ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onError(response.getString("message"));
                            }
                        } else if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                            ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onCountLoaded(response.getInt("count"));
                        }
                    } catch (JSONException e) {
                        Timber.e("FavouritesManager error: " + e.getMessage());
                    }
                }
            }
        }.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new Void[0]);
    }

    /**
     * @param articleId the article whose callback is removed
     */
    public void unregisterCallback(String articleId) {
        // Removing an ID that was never registered has no effect. A task still running for a
        // removed ID drops its result.
        this.callbacks.remove(articleId);
    }

    /**
     * Only one listener is kept; a later call replaces it, and null turns notification off.
     */
    public void setSyncListener(SyncListener syncListener) {
        this.syncListener = syncListener;
    }

    /**
     * Sync the bookmarking to the server
     */
    public void syncBookmarks(final String userId, final String token, final Map<String, String> params) {
        // Sends the indexed bookmark parameters built by syncFavourites through
        // ApiClient.addBookmark.
        new AsyncTask<Void, Void, JSONObject>() {
            public JSONObject request() {
                try {
                    return ApiClient.addBookmark(userId, token, params);
                } catch (Exception e) {
                    return null;
                }
            }

            protected JSONObject doInBackground(Void... voids) {
                JSONObject response = null;
                int retries = 5;
                while (response == null) {
                    if (retries <= 0) {
                        break;
                    }
                    response = request();
                    retries--;
                }
                return response;
            }

            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                // Any non-null reply is logged as success, even one carrying error true; only a
                // reply without error clears the pending unbookmarks.
                if (response != null) {
                    // optBoolean yields false when the error key is missing, so such a reply
                    // counts as accepted here.
                    if (!response.optBoolean("error")) {
                        // The pending unbookmarks have reached the server, so they are cleared
                        // and written to storage.
                        TEBApplication.getInstance().getOfflineManager().getUnbookmarks().clear();
                        AppUtils.saveUnbookmarks(TEBApplication.getInstance().getOfflineManager().getUnbookmarks());
                    }
                    Timber.i("Bookmark Synchronization successful.");
                } else {
                    Timber.e("Synchronization failed for bookmark action.");
                }
            }
        }.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new Void[0]);
    }

    /**
     * Sync likes to the server
     */
    public void syncLikes(final String userId, final String token, final Map<String, String> params) {
        // Sends the indexed like parameters through ApiClient.synchronizeLikes. On success only
        // the unlikes list is changed, and the local likes stay as they are.
        new AsyncTask<Void, Void, JSONObject>() {
            public JSONObject request() {
                try {
                    return ApiClient.synchronizeLikes(userId, token, params);
                } catch (Exception e) {
                    return null;
                }
            }

            protected JSONObject doInBackground(Void... voids) {
                JSONObject response = null;
                int retries = 5;
                while (response == null) {
                    if (retries <= 0) {
                        break;
                    }
                    response = request();
                    retries--;
                }
                return response;
            }

            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                try {
                    // A missing error key throws here and is treated as a failure, leaving the
                    // unlikes pending for the next sync. syncBookmarks instead reads the key with
                    // optBoolean.
                    if (response == null || response.getBoolean("error")) {
                        if (response == null || !response.getBoolean("error")) {
                            Timber.e("Synchronization failed for Like action.");
                        } else {
                            Timber.e(response.getString("message"));
                        }
                        return;
                    }
                    // The pending unlikes are cleared and written to storage, after which they
                    // are no longer sent on the next sync.
                    TEBApplication.getInstance().getOfflineManager().getUnlikes().clear();
                    AppUtils.saveUnlikes(TEBApplication.getInstance().getOfflineManager().getUnlikes());
                    Timber.i("Like Synchronization successful.");
                } catch (JSONException e) {
                    Timber.e("Synchronization failed for Like action.");
                }
            }
        }.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new Void[0]);
    }

    /**
     * Sends ApiClient.removeBookmark for the article and reports onBookmarkRemoved(true) on
     * success.
     */
    public void bookmarkArticle(final String userId, final String token, final String articleId) {
        new AsyncTask<Void, Void, JSONObject>() {
            public JSONObject request() {
                try {
                    return ApiClient.removeBookmark(userId, token, articleId);
                } catch (Exception e) {
                    return null;
                }
            }

            protected JSONObject doInBackground(Void... voids) {
                JSONObject response = null;
                int retries = 5;
                while (response == null) {
                    if (retries <= 0) {
                        break;
                    }
                    response = request();
                    retries--;
                }
                return response;
            }

            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                if (FavouritesManager.this.callbacks != null) {
                    try {
                        if (response == null || response.getBoolean("error")) {
                            if (response == null || !response.getBoolean("error")) {
                                if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                                    ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onError("Connection failed.");
                                }
                            } else if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                                ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onError(response.getString("message"));
                            }
                        } else if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                            ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onBookmarkRemoved(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new Void[0]);
    }

    /**
     * Sends ApiClient.unlikeArticle with the given flag and, on success, passes that same flag to
     * onLikeRemoved.
     */
    public void updateBookmark(final String userId, final String token, final String articleId, final boolean bookmarkStatus) {
        new AsyncTask<Void, Void, JSONObject>() {
            public JSONObject request() {
                try {
                    return ApiClient.unlikeArticle(userId, token, articleId, bookmarkStatus);
                } catch (Exception e) {
                    return null;
                }
            }

            protected JSONObject doInBackground(Void... voids) {
                JSONObject response = null;
                int retries = 5;
                while (response == null) {
                    if (retries <= 0) {
                        break;
                    }
                    response = request();
                    retries--;
                }
                return response;
            }

            protected void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                if (FavouritesManager.this.callbacks != null) {
                    try {
                        if (response == null || response.getBoolean("error")) {
                            if (response == null || !response.getBoolean("error")) {
                                if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                                    ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onError("Connection failed.");
                                }
                            } else if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                                ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onError(response.getString("message"));
                            }
                        } else if (FavouritesManager.this.callbacks.containsKey(articleId)) {
                            ((ArticleCallback) FavouritesManager.this.callbacks.get(articleId)).onLikeRemoved(bookmarkStatus);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), new Void[0]);
    }

    /**
     * Implemented by code that needs to know syncFavourites has merged the server data and started
     * its uploads.
     */
    public interface SyncListener {
        void onSynced();
    }

    /**
     * One instance per article ID receives the outcome of that article's requests. Each success
     * method gets the flag or count from the matching request, and onError gets either a fixed
     * connection message or the server's message. onError has an empty default, so an implementer
     * that doesn't override it ignores failures.
     */
    public interface ArticleCallback {
        void onLikeRemoved(boolean liked);

        void onBookmarkRemoved(boolean updated);

        void onLikeAdded(boolean liked);

        void onBookmarkAdded(boolean updated);

        void onCountLoaded(int count);

        default void onError(String message) {
        }
    }
}

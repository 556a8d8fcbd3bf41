/*
 * Bundles the current user's client id and auth token with four string lists, built either empty
 * or from saved preferences. The getters hand out the lists themselves, so callers edit them in
 * place.
 */
package app.model;

import java.util.ArrayList;

import com.priraro.hummingbird.utils.AppPreferences;
import com.priraro.hummingbird.utils.AppUtils;

/**
 * The signed-in user's client id and auth token plus four string lists stored in preferences under likes, unlikes,
 * bookmarks and unbookmarks.
 */
public class UserActions {
    private String clientId;
    private String authToken;
    private ArrayList<String> likes;
    private ArrayList<String> unlikes;
    private ArrayList<String> bookmarks;
    private ArrayList<String> unbookmarks;

    /**
     * Blank client id and auth token with four new empty lists, so callers can add entries without null
     * checks.
     */
    public static UserActions empty() {
        return new UserActions("", "", new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
    }

    /**
     * Reads the likes, unlikes, bookmarks and unbookmarks preference entries and parses each one
     * as a JSON string array with AppUtils.parseJsonStringArray; what a missing or malformed entry
     * yields depends on that helper. The client id and auth token come from the arguments, not
     * from preferences.
     */
    public static UserActions fromPrefs(String clientId, String authToken) {
        return new UserActions(clientId, authToken,
                AppUtils.parseJsonStringArray(AppPreferences.getService().getString("likes")),
                AppUtils.parseJsonStringArray(AppPreferences.getService().getString("unlikes")),
                AppUtils.parseJsonStringArray(AppPreferences.getService().getString("bookmarks")),
                AppUtils.parseJsonStringArray(AppPreferences.getService().getString("unbookmarks")));
    }

    /**
     * Stores the given list objects without copying them. Later changes made by whoever passed
     * them show up here, and the getters return those same objects.
     */
    public UserActions(String clientId, String authToken, ArrayList<String> likes, ArrayList<String> unlikes, ArrayList<String> bookmarks, ArrayList<String> unbookmarks) {
        this.clientId = clientId;
        this.authToken = authToken;
        this.likes = likes;
        this.unlikes = unlikes;
        this.bookmarks = bookmarks;
        this.unbookmarks = unbookmarks;
    }

    public String getClientId() {
        return clientId;
    }

    public ArrayList<String> getBookmarks() {
        return bookmarks;
    }

    public ArrayList<String> getLikes() {
        return likes;
    }

    public ArrayList<String> getUnbookmarks() {
        return unbookmarks;
    }

    public ArrayList<String> getUnlikes() {
        return unlikes;
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * The client id and auth token can be replaced after construction, while each list reference
     * stays fixed once set.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}

/*
 * Gson target that reads the highlight_sync_time value from JSON as a string and exposes it
 * unparsed.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HighlightSync {

    @Expose
    @SerializedName("highlight_sync_time")
    private String highlightSyncTime;

    public String getHighlightSyncTime() {
        return highlightSyncTime;
    }
}

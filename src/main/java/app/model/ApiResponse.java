/*
 * Holds one JSON reply from the API: Gson maps its data, error and time keys onto the three fields
 * through @SerializedName.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApiResponse {

    @Expose
    @SerializedName("data")
    private List<Article2> data = null;
    @Expose
    @SerializedName("error")
    private Boolean error;
    @Expose
    @SerializedName("time")
    private HighlightSync time;

    public List<Article2> getData() {
        return data;
    }

    public HighlightSync getTime() {
        return time;
    }
}

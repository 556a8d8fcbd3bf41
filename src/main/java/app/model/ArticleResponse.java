/*
 * Gson target for an article response: data holds the payload and error a flag.
 */
package app.model;

import com.priraro.hummingbird.model.json.ArticleJson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wrapper for an article response
 */
public class ArticleResponse {

    @SerializedName("data")
    @Expose
    private ArticleJson data;
   
    /**
     * Boxed, so it stays null when the response has no error key.
     */
    @SerializedName("error")
    @Expose
    private Boolean error;

    public ArticleJson getData() {
        return data;
    }

   

}

/*
 * Holds one article's id, fly title, title and highlight list as Gson fills them from the JSON
 * keys named in each annotation, with a getter and setter for each.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import com.priraro.hummingbird.utils.Highlight;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Article2 {

    @Expose
    @SerializedName("articleId")
    private String articleId;
    @Expose
    @SerializedName("articleFlyTitle")
    private String articleFlyTitle;
    @Expose
    @SerializedName("title")
    private String title;
    /**
     * Stays null until it is set or the JSON carries a highlights array, so callers of
     * getHighlights must handle null.
     */
    @Expose
    @SerializedName("highlights")
    private List<Highlight> highlights = null;

    public String getArticleId() {
        return articleId;
    }

    public String getArticleFlyTitle() {
        return articleFlyTitle;
    }

    public List<Highlight> getHighlights() {
        return highlights;
    }

    public String getTitle() {
        return title;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public void setArticleFlyTitle(String articleFlyTitle) {
        this.articleFlyTitle = articleFlyTitle;
    }

    /**
     * Accepts only an ArrayList, although the field and the getter use List.
     */
    public void setHighlights(ArrayList<Highlight> highlights) {
        this.highlights = highlights;
    }

    public void setTitle(String title) {
        this.title = title;
    }


}

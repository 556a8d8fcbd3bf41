/*
 * Holds one article as mapped by Gson from its @SerializedName keys, and turns it into the app's
 * Article and ArticleRelationship models. The per-language lists for titles, rubrics, fly titles
 * and short links are flattened into JSON object strings keyed by language. Dates are parsed from
 * their strings through AppUtils.parseDateTime on every read, and the has_video integer becomes a
 * boolean. getOldArticle and getOldRelatedArticles are built from these getters, so the body must
 * be set before either is called. Related entries are nested ArticleJson objects and are read the
 * same way.
 */
package com.priraro.hummingbird.model.json;

import com.priraro.hummingbird.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.model.Article;
import app.model.ArticleRelationship;

public class ArticleJson {

    @SerializedName("article_id")
    @Expose
    private String articleId;

    @SerializedName("shortlink")
    @Expose
    private List<ShortLinkJson> shortLinkJsonList = null;


    @SerializedName("publication_date")
    @Expose
    private String publicationDate;

    @SerializedName("is_public")
    @Expose
    private boolean isPublic;

    @SerializedName("last_modified_date")
    @Expose
    private String lastModifiedDate;

    @SerializedName("is_featured")
    @Expose
    private boolean isFeatured;

    @SerializedName("audio_path")
    @Expose
    private String audioFilePath;

    /**
     * Kept as the raw int from the JSON; getHasVideo treats only the value 1 as true.
     */
    @SerializedName("has_video")
    @Expose
    private int hasVideo;

    @SuppressWarnings("unused")
    private String videoUrl;

    @SerializedName("body")
    @Expose
    private BodyJson bodyJson;

    @SerializedName("section_id")
    @Expose
    private String sectionId;

    @SerializedName("related")
    @Expose
    private List<ArticleJson> relatedArticleList = null;

    @SerializedName("thumbnail_image")
    @Expose
    private String thumbnail;

    /**
     * Not annotated, so no JSON key maps to it; getArticleRelationships overwrites it on each
     * call.
     */
    private List<ArticleRelationship> mArticleRelationships;

    public String getArticleId() {
        return articleId;
    }

    /**
     * Rebuilds the list on every call and replaces the previous one. It holds one ArticleRelationship per
     * related entry, pairing this article's id with the related article's id. The list is empty,
     * never null, when there are no related articles.
     */
    public List<ArticleRelationship> getArticleRelationships() {
        mArticleRelationships = new ArrayList<>();
        if (getRelatedArticleList() != null) {
            List<ArticleJson> articleJsonList = getRelatedArticleList();
            for (int i = 0; i < articleJsonList.size(); i++) {
                mArticleRelationships.add(new ArticleRelationship(getArticleId(), articleJsonList.get(i).getArticleId()));
            }
        }

        return mArticleRelationships;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public BodyJson getBodyJson() {
        return bodyJson;
    }

    /**
     * Flattens the body's fly_title entries into a JSON string that maps each language to its
     * text, so entries (en, "A") and (fr, "B") give {"en":"A","fr":"B"}. Requires bodyJson to be
     * non-null, and a null list gives "{}". If a language repeats, the last text wins because put
     * replaces the key.
     */
    public String getFlyTitles() {
        JSONObject jsonObject = new JSONObject();
        if (bodyJson.getFlytitleJsonList() != null) {
            try {
                List<LangTextJson> langTextJsonList = bodyJson.getFlytitleJsonList();
                for (LangTextJson langText : langTextJsonList) {
                    jsonObject.put(langText.getLang(), langText.getText());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject.toString();
    }

    public boolean getHasVideo() {
        // Any value other than 1, such as 0 or 2, gives false.
        return hasVideo == 1;
    }

    public boolean getIsFeatured() {
        return isFeatured;
    }

    public boolean getIsPublic() {
        return isPublic;
    }

    public Calendar getLastModifiedDate() {
        // Parsed anew on each call, while the stored string stays unchanged.
        return AppUtils.parseDateTime(lastModifiedDate);
    }

    public Article getOldArticle() {
        // Builds the full Article from the getters above; the literal arguments ("", -1, 0, false)
        // are fixed values and are not read from the JSON.
        return new Article(getArticleId(), getSectionId(), "",
                getShortLinks(), getTitles(), getRubrics(), getFlyTitles(),
                getPublicationDate(), getIsPublic(), getLastModifiedDate(),
                getIsFeatured(), -1, getVideoUrl(), getHasVideo(), getAudioFilePath(), 0,
                "", false, "", getThumbnail());
    }

    public List<Article> getOldRelatedArticles() {
        List<Article> articles = new ArrayList<>();
        // Returns an empty list, not null, when there are no related articles.
        if (getRelatedArticleList() == null) {
            return articles;
        }
        for (ArticleJson anArticleJson : getRelatedArticleList()) {
            // Uses a shorter Article constructor that takes no short links or video URL and puts
            // the thumbnail in a different position; it does not follow the related article's own
            // related list.
            Article oldRelated = new Article(anArticleJson.getArticleId(),
                    anArticleJson.getSectionId(),
                    "", anArticleJson.getTitles(), anArticleJson.getRubrics(), anArticleJson.getFlyTitles(), anArticleJson.getPublicationDate(),
                    anArticleJson.getIsPublic(), anArticleJson.getLastModifiedDate(), anArticleJson.getIsFeatured(), anArticleJson.getThumbnail(), "",
                    anArticleJson.getHasVideo(), anArticleJson.getAudioFilePath(), 0,
                    false, "");
            articles.add(oldRelated);
        }
        return articles;
    }

    public Calendar getPublicationDate() {
        return AppUtils.parseDateTime(publicationDate);
    }

    public List<ArticleJson> getRelatedArticleList() {
        return relatedArticleList;
    }

    /**
     * Applies the same flattening as getFlyTitles to the body's rubric list, with the same need
     * for a non-null bodyJson and the same "{}" for a null list.
     */
    public String getRubrics() {
        JSONObject jsonObject = new JSONObject();
        if (bodyJson.getRubricJsonList() != null) {
            try {
                List<LangTextJson> langTextJsonList = bodyJson.getRubricJsonList();
                for (LangTextJson langText : langTextJsonList) {
                    jsonObject.put(langText.getLang(), langText.getText());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject.toString();
    }

    public String getSectionId() {
        return sectionId;
    }

    public List<ShortLinkJson> getShortLinkJsonList() {
        return shortLinkJsonList;
    }

    public String getShortLinks() {
        JSONObject jsonObject = new JSONObject();
        if (getShortLinkJsonList() != null) {

            try {
                List<ShortLinkJson> shortLinkJsonList = getShortLinkJsonList();
                for (ShortLinkJson langShortLink : shortLinkJsonList) {
                    // The key joins both languages with a slash, so lang "en" and alt_lang "fr"
                    // give the key "en/fr", mapped to that url. Two links with the same pair keep
                    // only the last url.
                    jsonObject.put(langShortLink.getLang() + "/" + langShortLink.getAltLang(), langShortLink.getUrl());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitles() {
        JSONObject jsonObject = new JSONObject();

        // Applies the same flattening to the title list; getOldArticle and getOldRelatedArticles
        // store this string as the article's titles.
        if (bodyJson.getTitleJsonList() != null) {
            try {
                List<LangTextJson> titleJsonList = bodyJson.getTitleJsonList();
                for (LangTextJson langText : titleJsonList) {
                    jsonObject.put(langText.getLang(), langText.getText());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject.toString();
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    @SuppressWarnings("unused")
    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    @SuppressWarnings("unused")
    public void setAudioFilePath(String audioFilePath) {
        this.audioFilePath = audioFilePath;
    }

    @SuppressWarnings("unused")
    public void setBodyJson(BodyJson bodyJson) {
        this.bodyJson = bodyJson;
    }

    @SuppressWarnings("unused")
    public void setHasVideo(int hasVideo) {
        this.hasVideo = hasVideo;
    }

    @SuppressWarnings({"unused"})
    public void setIsFeatured(boolean isFeatured) {
        this.isFeatured = isFeatured;
    }

    @SuppressWarnings({"unused"})
    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    @SuppressWarnings("unused")
    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    @SuppressWarnings("unused")
    public void setPublicationDate(String publicationDate) {
        this.publicationDate = publicationDate;
    }

    @SuppressWarnings({"unused"})
    public void setRelatedArticleList(List<ArticleJson> relatedArticleList) {
        this.relatedArticleList = relatedArticleList;
    }

    @SuppressWarnings("unused")
    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    @SuppressWarnings("unused")
    public void setShortLinkJsonList(List<ShortLinkJson> shortLinkJsonList) {
        this.shortLinkJsonList = shortLinkJsonList;
    }

    @SuppressWarnings("unused")
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @SuppressWarnings("unused")
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}

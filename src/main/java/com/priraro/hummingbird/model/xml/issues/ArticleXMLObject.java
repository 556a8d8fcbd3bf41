/*
 * Holds one article element parsed by Simple XML from an issue manifest and turns it into the
 * app's Article entity or into ArticleRelationship pairs. Every field except videoUrl and
 * mArticleRelationships is filled from an optional child element, so an absent element leaves its
 * field null. The string flags, numbers and dates are converted only when read: flags through
 * Boolean, the order through Integer and dates through FileUtils.parseDate. The title, rubric,
 * fly-title and short-link lists are flattened into JSON object strings, and getOdlArticle runs
 * all of these conversions to build one Article.
 */
package com.priraro.hummingbird.model.xml.issues;

import com.priraro.hummingbird.entities.Article;
import app.model.ArticleRelationship;
import com.priraro.hummingbird.model.xml.FlyTitle;
import com.priraro.hummingbird.model.xml.Rubric;
import com.priraro.hummingbird.model.xml.ShortLink;
import com.priraro.hummingbird.model.xml.Title;
import com.priraro.hummingbird.utils.FileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict = false lets the parser skip child elements that no field maps, so extra tags in the feed
 * do not fail the parse.
 */
@Root(name = "article", strict = false)
public class ArticleXMLObject{

    @Element(name = "article_id", required = false)
    private String article_id;

    @Element(name = "issue_id", required = false)
    private String issue_id;

    @Element(name = "bundle_id", required = false)
    private String bundle_id;

    /**
     * Inline lists collect repeated sibling elements that sit directly under article, with no
     * wrapper element around them.
     */
    @ElementList(inline = true, required = false)
    private List<Title> titleList;

    @Element(name = "publication_date", required = false)
    private String publication_date;

    @Element(name = "is_public", required = false)
    private String is_public;

    @Element(name = "last_modified_date", required = false)
    private String last_modified_date;

    @Element(name = "order_id", required = false)
    private String order_id;

    @Element(name = "ads_disabled", required = false)
    private String ads_disabled;

    @Element(name = "thumbnail_image", required = false)
    private String thumbnail_image;

    @Element(name = "file_path", required = false)
    private String file_path;

    @Element(name = "is_featured", required = false)
    private String is_featured;

    @Element(name = "audio_file_path", required = false)
    private String audio_file_path;

    @Element(name = "article_folder", required = false)
    private String article_folder;

    @Element(name="has_video", required = false)
    private String hasVideo;

    /**
     * No XML element maps to this field, so it stays null after parsing until setVideoUrl is
     * called, and getOdlArticle passes whatever it holds at that moment.
     */
    private String videoUrl;

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    @ElementList(inline = true, required = false)
    private List<FlyTitle> flyTitleList;

    @Element(name = "related", required = false)
    private RelatedArticles relatedArticles;

    @ElementList(inline = true, required = false)
    private List<Rubric> rubricList;

    @ElementList(inline = true, required = false)
    private List<ShortLink> shortLinkList;

    /**
     * Rebuilt from scratch on every getArticleRelationships call and read nowhere else.
     */
    private List<ArticleRelationship> mArticleRelationships;

    public String getArticleID() {
        return article_id;
    }

    /**
     * Pairs this article's id with the id of each nested related article, in document order, and
     * gives an empty list when there is no related element. For example, article 10 with related
     * articles 11 and 12 yields (10, 11) and (10, 12).
     */
    public List<ArticleRelationship> getArticleRelationships() {
        mArticleRelationships = new ArrayList<>();
        if (getRelatedArticles() != null) {
            List<ArticleXMLObject> listOfRelatedArticles = getRelatedArticles().getListOfRelatedArticles();
            for (int i = 0; i < listOfRelatedArticles.size(); i++) {
                mArticleRelationships.add(new ArticleRelationship(getArticleID(), listOfRelatedArticles.get(i).getArticleID()));
            }
        }
        return mArticleRelationships;
    }

    public String getAudioFilePath() {
        return audio_file_path;
    }


    public String getBundleId() {
        return bundle_id;
    }


    public String getFilePath() {
        return file_path;
    }

    public List<FlyTitle> getFlyTitleList() {
        return flyTitleList;
    }

    /**
     * Flattens fly titles into a JSON object keyed by fly-title key, and a repeated key keeps the
     * last value. A null or empty list gives "{}". A JSONException stops the loop but keeps the
     * entries put before it.
     */
    public String getFlyTitles() {
        JSONObject message_json = new JSONObject();
        if (getFlyTitleList() != null) {
            try {
                for (FlyTitle title : getFlyTitleList()) {
                    message_json.put(title.getFlyTitleKey(), title.getFlyTitleValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return message_json.toString();
    }

    /**
     * new Boolean(String) is true only for "true" in any letter case, so a missing or different
     * value reads as false. The same rule holds for hasVideo, isAdDisabled and isPublic.
     */
    public boolean getIsFeatured() {
        return new Boolean(is_featured);
    }

    public String getIssueId() {
        return issue_id;
    }

    public Calendar getLastModifiedDate() {
        return FileUtils.parseDate(last_modified_date);
    }


    /**
     * The issue_id parameter shadows the parsed field, so the caller's value goes into the Article
     * instead of the XML one. folder goes in third, and a fixed 0 goes just before the file path.
     * Because getOrderId is called, a missing order_id makes this throw.
     */
    public Article getOdlArticle(String folder, String issue_id){
        return new  Article(getArticleID(),
                issue_id,
                folder,
                getBundleId(),
                getTitles(),
                getRubrics(),
                getFlyTitles(),
                getPublicationDate(),
                isPublic(),
                getLastModifiedDate(),
                isAdDisabled(),
                getOrderId(),
                getShortLinks(),
                getIsFeatured(),
                getAudioFilePath(),
                0,
                getFilePath(),
                hasVideo(),
                getVideoUrl());
    }

    /**
     * new Integer(String) throws NumberFormatException when order_id is null or not a plain
     * decimal integer, for example " 3" with a leading space.
     */
    public int getOrderId() {
        return new Integer(order_id);
    }


    public Calendar getPublicationDate() {
        return FileUtils.parseDate(publication_date);
    }

    public RelatedArticles getRelatedArticles() {
        return relatedArticles;
    }

    public List<Rubric> getRubricList() {
        return rubricList;
    }

    public String getRubrics() {
        JSONObject message_json = new JSONObject();
        if (getRubricList() != null) {
            try {
                for (Rubric rubric : getRubricList()) {
                    message_json.put(rubric.getRubricKey(), rubric.getRubricValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return message_json.toString();
    }

    public List<ShortLink> getShortLinkList() {
        return shortLinkList;
    }

    /**
     * Each JSON key joins the key and alt key with a slash, so key "en" with alt key "home"
     * becomes "en/home", and a null alt key gives "en/null".
     */
    public String getShortLinks() {
        JSONObject message_json = new JSONObject();
        if (getShortLinkList() != null) {
            try {
                for (ShortLink shotrLink : getShortLinkList()) {
                    message_json.put(shotrLink.getShortLinkKey() + "/" + shotrLink.getShortLinkAltKey(), shotrLink.getShortLinkValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return message_json.toString();
    }

    public String getThumbnailImage() {
        return thumbnail_image;
    }

    public List<Title> getTitleList() {
        return titleList;
    }

    /**
     * Unlike the other flatteners, this one skips titles with a null key instead of passing them
     * to put.
     */
    public String getTitles() {
        JSONObject message_json = new JSONObject();
        if (getTitleList() != null) {
            try {
                for (Title title : getTitleList()) {
                    if (title.getTitleKey() == null) {
                        continue;
                    }
                    message_json.put(title.getTitleKey(), title.getTitleValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return message_json.toString();
    }

    public boolean hasVideo() {
        return new Boolean(hasVideo);
    }

    public boolean isAdDisabled() {
        return new Boolean(ads_disabled);
    }

    public boolean isPublic() {
        return new Boolean(is_public);
    }

}

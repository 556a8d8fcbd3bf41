/*
 * Holds one issue element of the manifest and builds the app's Issue entity from it. All fields
 * are optional strings from the XML. getIssue converts them in one pass: flags through
 * Boolean.valueOf, the order through Integer.valueOf and dates through FileUtils.parseDate, with
 * titles and types flattened into JSON object strings. The separate getters run the same
 * conversions one value at a time.
 */
package com.priraro.hummingbird.model.xml.issues;

import com.priraro.hummingbird.entities.Issue;
import com.priraro.hummingbird.model.xml.Title;
import com.priraro.hummingbird.model.xml.Type;
import com.priraro.hummingbird.utils.FileUtils;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "issue", strict = false)
public class IssueXmlObject {

    @Element(name = "issue_id", required = false)
    private String issueId;

    @ElementList(inline = true, required = false)
    private List<Title> titleList;

    @Element(name = "tim_product", required = false)
    private String timproduct;

    @Element(name = "issue_artwork", required = false)
    private String coverImage;

    @Element(name = "publication_date", required = false)
    private String publicationDate;

    @Element(name = "is_published", required = false)
    private String isPublished;

    @Element(name = "is_special", required = false)
    private String isSpecial;

    @Element(name = "last_modified", required = false)
    private String lastModifiedDate;

    @Element(name = "order_id", required = false)
    private String orderId;

    @Element(name = "toc_url", required = false)
    private String tocUrl;

    /**
     * Inline list of repeated type elements, left null when there are none, a case getTypes allows
     * for.
     */
    @ElementList(inline=true, required=false)
    private List<Type> typeList;


    public String getCoverImage() {
        return coverImage;
    }

    /**
     * Boolean.valueOf gives false for a missing flag or any value other than "true".
     * Integer.valueOf throws NumberFormatException on a missing or non-numeric order_id, and
     * getTitles throws NullPointerException when there are no titles. Either one aborts the whole
     * Issue. The empty string and false after coverImage are fixed values.
     */
    public Issue getIssue(){
        return new Issue(
                Boolean.valueOf(isPublished),
                issueId,
                FileUtils.parseDate(publicationDate),
                FileUtils.parseDate(lastModifiedDate),
                tocUrl,
                coverImage,"",
                false,
                Integer.valueOf(orderId),
                getTitles(),
                timproduct,
                Boolean.valueOf(isSpecial),
                getTypes());
    }

    public String getIssueId() {
        return issueId;
    }

    public Calendar getLastModifiedDate() {
        return FileUtils.parseDate(lastModifiedDate);
    }

    /**
     * Same rule as in getIssue: a null or non-numeric order_id throws NumberFormatException.
     */
    public int getOrderId() {
        return Integer.parseInt(orderId);
    }

    public Calendar getPublicationDate() {
        return FileUtils.parseDate(publicationDate);
    }

    public String getTimProduct() {
        return timproduct;
    }

    /**
     * Maps each title key to its value, and a repeated key keeps the last value. Unlike getTypes
     * there is no null check, so an issue without titles throws here. A JSONException skips only
     * the entry that caused it.
     */
    public String getTitles() {
        JSONObject message_json = new JSONObject();
        for (int i = 0; i < titleList.size(); i++) {
            try {
                message_json.put(titleList.get(i).getTitleKey(), titleList.get(i).getTitleValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return message_json.toString();
    }

    public String getTocURL() {
        return tocUrl;
    }


    /**
     * Returns "{}" when there are no types. A failing entry is skipped and the loop goes on.
     */
    public String getTypes(){
        JSONObject message_json = new JSONObject();
        if(typeList != null){
            for(int i=0; i<typeList.size();i++){
                try {
                    message_json.put(typeList.get(i).getTypeKey(), typeList.get(i).getTypeValue());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
        return message_json.toString();
    }

    /**
     * parseBoolean is true only for "true" in any letter case, and null gives false.
     */
    public boolean isPublished() {
        return Boolean.parseBoolean(isPublished);
    }

    public boolean isSpecial(){
        return Boolean.parseBoolean(isSpecial);
    }
}

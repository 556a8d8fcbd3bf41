/*
 * Holds one section element: its titles and its nested articles wrapper. The titles are read
 * either as a JSON object string mapping each key to its value or, through getSectionId, as the
 * one value whose key names the UK locale.
 */
package com.priraro.hummingbird.model.xml.issues;

import com.priraro.hummingbird.model.xml.Title;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "section", strict = false)
public class SectionXMLObject {

    @Element(name = "section_id", required = false)
    private String sectionId;

    @ElementList(inline=true, required = false)
    private List<Title> titleList;

    @Element(name="articles", required=false)
    private Articles articles;

    private List<Title> getTitleList() {
        return titleList;
    }

    public Articles getArticles() {
        return articles;
    }

    /**
     * Locale.UK.toString() is "en_GB", so a title keyed "en_GB" returns its value. The first match
     * wins, and no match gives "". A null title list or a title with a null key throws
     * NullPointerException.
     */
    public String getSectionId() {
        for(Title title : getTitleList()){
            if(title.getTitleKey().contains(Locale.UK.toString())){
                return title.getTitleValue();
            }

        }
        return  "";
    }

    /**
     * Needs a non-null title list, and a repeated key keeps the last value.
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
}

/*
 * Holds one section as mapped by Gson, with its order number, id and per-language names. It is
 * turned into the app's Rubric model through getOldSection, which takes its titles from getTitles.
 */
package com.priraro.hummingbird.model.json;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.model.Rubric;

public class SectionJson {

    @SerializedName("order_id")
    @Expose
    private int orderId;

    @SerializedName("section_id")
    @Expose
    private String sectionId;

    @SerializedName("data")
    @Expose
    private List<SectionNameJson> sectionName = null;

    public Rubric getOldSection() {
        return new Rubric(getSectionId(), getTitles(), null, getOrderId());
    }

    public int getOrderId() {
        return orderId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public List<SectionNameJson> getSectionName() {
        return sectionName;
    }

    public String getTitles() {
        // Flattens the "data" entries into a JSON string that maps language to name, so (en,
        // "World") gives {"en":"World"}. Requires the list to be non-null, and an empty list gives
        // "{}".
        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < sectionName.size(); i++) {
            // The try sits inside the loop, so an entry that throws is skipped and the later
            // entries are still added.
            try {
                jsonObject.put(sectionName.get(i).getLang(), sectionName.get(i).getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject.toString();
    }

    @SuppressWarnings("unused")
    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    @SuppressWarnings("unused")
    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    @SuppressWarnings("unused")
    public void setSectionName(List<SectionNameJson> sectionName) {
        this.sectionName = sectionName;
    }

}

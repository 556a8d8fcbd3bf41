/*
 * Gson fills lang and name from the reply's keys of the same names; a key missing from the reply
 * leaves its field null.
 */
package com.priraro.hummingbird.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One language's name of a section.
 */
public class SectionNameJson {

    @SerializedName("lang")
    @Expose
    private String lang;

    @SerializedName("name")
    @Expose
    private String name;

    public String getLang() {
        return lang;
    }

    public String getName() {
        return name;
    }
}

/*
 * Holds one typed block of article content with its per-language entries. The getters turn those
 * entries into JSON object strings keyed by language code, for the text, image path or caption
 * field. The video URL comes from the first entry only.
 */
package com.priraro.hummingbird.model.json.articlecontent

import org.json.JSONException
import org.json.JSONObject
import com.google.gson.annotations.SerializedName

data class Content(
        @SerializedName("data")
    val data: List<Data>,
        @SerializedName("type")
    val type: String
) {
    /**
     * Returns the first entry's url, or an empty string when the block has no entries.
     */
    fun getVideoUrl(): String {
        if (data.isNotEmpty()) {
            return data[0].url
        }
        return ""
    }

    /**
     * Each entry's lang becomes a key for its text, so entries en and fr give an object with keys
     * en and fr. A later entry with the same lang overwrites the earlier one.
     */
    fun getSubTitle(): String {
        var multiLangSubTitle = JSONObject()
        try {
            data?.forEach { jSubTitle ->
                multiLangSubTitle.put(jSubTitle.lang, jSubTitle.text)
            }
        } catch (e: JSONException) {
            // A JSONException ends the loop early, and the keys already added still go into the
            // returned string.
            e.printStackTrace()
        }
        return multiLangSubTitle.toString()
    }

    fun getImagePath(): String {
        var imagePathObj = JSONObject()
        try {
            data?.forEach { jImageCaption ->
                imagePathObj.put(jImageCaption.lang, jImageCaption.imagePath)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return imagePathObj.toString()
    }

    fun getImageCaption(): String {
        var imageCaptionObj = JSONObject()
        try {
            data?.forEach { jImageCaption ->
                imageCaptionObj.put(jImageCaption.lang, jImageCaption.caption)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return imageCaptionObj.toString()
    }

    fun getParagraph(): String {
        var multiLangParagraphObj = JSONObject()
        try {
            data?.forEach { jParagraph ->
                multiLangParagraphObj.put(jParagraph.lang, jParagraph.text)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return multiLangParagraphObj.toString()
    }
}

/*
 * Gson model of an article body: the content blocks plus fly title, rubric and title, each given
 * as a list of per-language text entries.
 */
package com.priraro.hummingbird.model.json.articlecontent

import com.priraro.hummingbird.model.json.LangTextJson
import com.google.gson.annotations.SerializedName

data class Body(
    @SerializedName("content")
    val content: List<Content>,
    @SerializedName("fly_title")
    val flyTitle: List<LangTextJson>,
    @SerializedName("rubric")
    val rubric: List<LangTextJson>,
    @SerializedName("title")
    val title: List<LangTextJson>
)

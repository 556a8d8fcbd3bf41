package com.priraro.hummingbird.model.json.articlecontent

import com.priraro.hummingbird.model.json.LangTextJson
import p8.JsonKey

/**
 * The JSON key fly_title fills flyTitle, so the keys, not property names, must match the JSON.
 */
data class Body(
    @JsonKey("content")
    val content: List<Content>,
    @JsonKey("fly_title")
    val flyTitle: List<LangTextJson>,
    @JsonKey("rubric")
    val rubric: List<LangTextJson>,
    @JsonKey("title")
    val title: List<LangTextJson>
)

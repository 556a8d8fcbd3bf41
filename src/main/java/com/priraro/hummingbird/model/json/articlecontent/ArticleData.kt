package com.priraro.hummingbird.model.json.articlecontent

import p8.JsonKey

/**
 * Each property is read from the JSON key named in its JsonKey annotation.
 */
data class ArticleData(
    @JsonKey("articleId")
    val articleId: String,
    @JsonKey("body")
    val body: Body,
    @JsonKey("error")
    val error: Boolean
)

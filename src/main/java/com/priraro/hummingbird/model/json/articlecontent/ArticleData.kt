/*
 * Gson model of an article response, holding its id, its body and an error flag.
 */
package com.priraro.hummingbird.model.json.articlecontent

import com.google.gson.annotations.SerializedName

data class ArticleData(
    @SerializedName("articleId")
    val articleId: String,
    @SerializedName("body")
    val body: Body,
    @SerializedName("error")
    val error: Boolean
)

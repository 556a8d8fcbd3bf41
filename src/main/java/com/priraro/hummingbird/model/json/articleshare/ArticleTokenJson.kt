/*
 * Gson model of a token response, holding a success flag, the token and a message.
 */
package com.priraro.hummingbird.model.json.articleshare

import com.google.gson.annotations.SerializedName

data class ArticleTokenJson (
        @SerializedName("success")
        val success: Boolean,
        @SerializedName("token")
        val token: String,
        @SerializedName("message")
        val message: String
)

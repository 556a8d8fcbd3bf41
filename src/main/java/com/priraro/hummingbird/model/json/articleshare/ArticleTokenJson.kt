package com.priraro.hummingbird.model.json.articleshare

import p8.JsonKey

/**
 * A reply holding a success flag, token and message, each read from the key in its JsonKey.
 */
data class ArticleTokenJson (
        @JsonKey("success")
        val success: Boolean,
        @JsonKey("token")
        val token: String,
        @JsonKey("message")
        val message: String
)

package com.priraro.hummingbird.model.json.articlecontent

import p8.JsonKey

/**
 * One language's entry; lang becomes the key in Content's per-language JSON strings.
 */
data class Data(
    @JsonKey("caption")
    val caption: String,
    @JsonKey("image_path")
    val imagePath: String,
    @JsonKey("lang")
    val lang: String,
    @JsonKey("text")
    val text: String,
    @JsonKey("url")
    val url: String
)

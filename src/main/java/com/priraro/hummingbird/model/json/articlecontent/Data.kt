/*
 * Gson model of one language entry in a content block, whose fields are read by Content's getters
 * according to the block's use.
 */
package com.priraro.hummingbird.model.json.articlecontent

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("caption")
    val caption: String,
    @SerializedName("image_path")
    val imagePath: String,
    @SerializedName("lang")
    val lang: String,
    @SerializedName("text")
    val text: String,
    @SerializedName("url")
    val url: String
)

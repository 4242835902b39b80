/*
 * Gson target for one member message record, with each read-only property bound to the JSON key of
 * the same name.
 */
package com.bk8.lite.app.api.response

import com.google.gson.annotations.SerializedName

/**
 * Every field is typed String, including the times and unreadCount, so callers convert them
 * themselves. A key absent from the JSON leaves its field null despite the type.
 */
class MemberMessageData(
    @SerializedName("currency") val currency: String,
    @SerializedName("endCreatedTime") val endCreatedTime: String,
    @SerializedName("groupId") val groupId: String,
    @SerializedName("groupMessageId") val groupMessageId: String,
    @SerializedName("groupMessageType") val groupMessageType: String,
    @SerializedName("login") val login: String,
    @SerializedName("memberMessageId") val memberMessageId: String,
    @SerializedName("merchantCode") val merchantCode: String,
    @SerializedName("message") val message: String,
    @SerializedName("messageStatus") val messageStatus: String,
    @SerializedName("name") val name: String,
    @SerializedName("startCreatedTime") val startCreatedTime: String,
    @SerializedName("title") val title: String,
    @SerializedName("unreadCount") val unreadCount: String,
)

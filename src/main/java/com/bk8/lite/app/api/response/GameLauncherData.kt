/*
 * Gson target whose "gameUrl" key fills the reassignable gameUrl property.
 */
package com.bk8.lite.app.api.response

import com.google.gson.annotations.SerializedName

class GameLauncherData (
    @SerializedName("gameUrl") var gameUrl: String
)

/*
 * Pairs an icon string with the click listener run for it.
 */
package com.bk8.lite.app.models

import android.view.View

class FabOptionData(var icon:String, var onClickListener:View.OnClickListener)

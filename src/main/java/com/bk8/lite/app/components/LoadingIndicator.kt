package com.bk8.lite.app.components

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The spinner that shows while a page loads; the web view clients switch its visibility.
 */
class LoadingIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs)

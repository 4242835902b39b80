package com.bk8.lite.app.components

import android.view.MotionEvent
import android.view.View

/**
 * A touch on the popup closes the floating button's open menu; the touch still reaches the page.
 */
class ChromeWebViewTouchListener(private val fab: FAB) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (fab.isMenuOpened) fab.hideMenu()
        return false
    }
}

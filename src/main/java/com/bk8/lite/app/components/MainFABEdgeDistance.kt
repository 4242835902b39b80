package com.bk8.lite.app.components

/**
 * Distances from the floating button's vertical centre to the top and bottom of the screen.
 */
data class MainFABEdgeDistance(val top: Int, val bottom: Int)

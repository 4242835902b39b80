/*
 * Integer codes for two floating button positions, center left and right.
 */
package com.bk8.lite.app.models

object FabPosition {
    const val CENTER_LEFT = 1
    const val CENTER_RIGHT = 2
}

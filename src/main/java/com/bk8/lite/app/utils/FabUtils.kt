package com.bk8.lite.app.utils

import android.widget.ImageView
import kotlin.math.ceil

object FabUtils {

    // Function to determine the layer index of an item in list
    fun getLayerNumber(list: List<ImageView>, item: ImageView): Int {
        val totalSize = list.size
        val quadrantSize = ceil(totalSize / 2.0).toInt()
        val index = list.indexOf(item)

        // Create a reversed copy of the last part of the list
        val reversedList = list.subList(quadrantSize, totalSize).reversed()

        // Find the index of the item in the reversed sublist
        return if (index >= quadrantSize) {
            reversedList.indexOf(item) + 1
        } else {
            index + 1
        }
    }

    fun getMaxLayer(listSize: Int): Int = ceil(listSize / 2.0).toInt()
}

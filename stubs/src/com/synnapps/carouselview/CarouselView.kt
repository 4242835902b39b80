// Stand-in for the carousel view (no registry serves it): one ImageView a page, each filled through
// the ImageListener, sliding to the next page every slide interval while playing.
package com.synnapps.carouselview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

fun interface ImageListener {
    fun setImageForPosition(position: Int, imageView: ImageView?)
}

class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private var imageListener: ImageListener? = null
    private var slideInterval = 3500L
    private var playing = true
    private val slider = Handler(Looper.getMainLooper())
    var currentItem = 0
        private set

    var pageCount = 0
        set(value) {
            field = value
            currentItem = 0
            removeAllViews()
            for (position in 0 until value) {
                val page = ImageView(context)
                page.visibility = if (position == 0) VISIBLE else GONE
                addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                imageListener?.setImageForPosition(position, page)
            }
            scheduleSlide()
        }

    fun setImageListener(listener: ImageListener) {
        imageListener = listener
    }

    fun setSlideInterval(millis: Int) {
        slideInterval = millis.toLong()
        scheduleSlide()
    }

    fun pauseCarousel() {
        playing = false
        slider.removeCallbacksAndMessages(null)
    }

    fun playCarousel() {
        playing = true
        scheduleSlide()
    }

    private fun scheduleSlide() {
        slider.removeCallbacksAndMessages(null)
        if (!playing || pageCount < 2) return
        slider.postDelayed({
            getChildAt(currentItem).visibility = GONE
            currentItem = (currentItem + 1) % pageCount
            getChildAt(currentItem).visibility = VISIBLE
            scheduleSlide()
        }, slideInterval)
    }
}

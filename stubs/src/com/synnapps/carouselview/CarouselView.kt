// Stand-in for the carousel view (no registry serves it): one ImageView a page, each filled through
// the ImageListener when it first comes into view, sliding to the next page every slide interval
// while playing.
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

/**
 * In this stub, pages change only on the timer. It has no swipe handling and no page indicator,
 * unlike the library's ViewPager-based carousel.
 */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private var imageListener: ImageListener? = null
    private var slideInterval = 3500L
    private var playing = true
    private val slider = Handler(Looper.getMainLooper())
    private val filled = mutableSetOf<Int>()
    var currentItem = 0
        private set

    var pageCount = 0
        set(value) {
            field = value
            currentItem = 0
            filled.clear()
            removeAllViews()
            for (position in 0 until value) {
                val page = ImageView(context)
                page.visibility = if (position == 0) VISIBLE else GONE
                addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
            if (value > 0) show(0)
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
            show(currentItem)
        }, slideInterval)
    }

    private fun show(position: Int) {
        if (filled.add(position)) imageListener?.setImageForPosition(position, getChildAt(position) as ImageView)
    }
}

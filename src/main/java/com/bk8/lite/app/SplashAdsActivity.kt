/*
 * Shows a full-screen splash of ads from AppConfig.splashUrls, then opens MainActivity. If any URL
 * ends in .mp4, the first URL plays as a video; otherwise the URLs are loaded one per slide into a
 * carousel. Both modes run the same countdown: one Handler posts countdownTimer each second and
 * updates the skip button's label. When timeLeft reaches zero, or the skip button is pressed, or
 * an image fails to load, goWebViewScreen starts the main screen and finishes this one.
 */
package com.bk8.lite.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.bk8.lite.app.utils.AppConfig
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.synnapps.carouselview.CarouselView
import com.synnapps.carouselview.ImageListener

class SplashAdsActivity : AppCompatActivity() {

    private lateinit var mainActivityIntent: Intent
    /**
     * Seconds left on the countdown. Video mode keeps this default of 10, and carousel mode resets
     * it once the first image loads.
     */
    var timeLeft = 10
    /**
     * How many seconds each carousel slide stays on screen. It sets both the slide interval and
     * the carousel's total countdown.
     */
    val eachAdSecs = 2
    /**
     * All countdown ticks are posted to this one Handler, so a single
     * removeCallbacksAndMessages(null) call cancels whichever tick is pending.
     */
    val delayTimer = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivityIntent = Intent(this, MainActivity::class.java)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_splash_ads)
        switchMode()

        findViewById<Button>(R.id.skipButton).setOnClickListener {
            goWebViewScreen()
            // Clearing the pending tick keeps a later tick from starting the main screen a second
            // time.
            timeLeft = 0
            delayTimer.removeCallbacksAndMessages(null)
        }
    }

    private fun hasMP4Files(): Boolean {
        // Regex.matches must match the whole string. So "ad.MP4" counts as a video, but
        // "ad.mp4?v=1" does not.
        fun Iterable<String>.containsMatch(regex: Regex): Boolean = this.any { regex.matches(it) }
        return AppConfig.splashUrls
            .containsMatch(".+\\.mp4".toRegex(RegexOption.IGNORE_CASE))
    }

    private fun switchMode() {
        if (hasMP4Files()) {
            val videoView = findViewById<VideoView>(R.id.videoView)
            videoView.setVideoURI(Uri.parse(AppConfig.splashUrls[0]))
            videoView.setMediaController(MediaController(this))
            // The countdown starts only once the video is prepared, and it starts from the default
            // 10. The first tick shows "9s", and the main screen opens about nine seconds later.
            videoView.setOnPreparedListener {
                videoView.start()
                delayTimer.postDelayed({
                    countdownTimer()
                }, 0L)
            }
        } else {
            setupCarousel()
        }
    }

    private fun setupCarousel() {
        findViewById<CarouselView>(R.id.carouselView).setImageListener(imageListener)
        // Converts seconds to milliseconds, so 2 becomes 2000.
        findViewById<CarouselView>(R.id.carouselView).setSlideInterval(eachAdSecs * 1000)
        findViewById<CarouselView>(R.id.carouselView).pageCount = AppConfig.splashUrls.size
    }

    private val imageListener: ImageListener = ImageListener { position, imageView ->
        findViewById<CarouselView>(R.id.carouselView).pauseCarousel()
        imageView?.setBackgroundColor(resources.getColor(R.color.black))
        imageView?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        Picasso.get().load(AppConfig.splashUrls[position]).into(imageView, object: Callback {

            override fun onSuccess() {
                findViewById<CarouselView>(R.id.carouselView).playCarousel()
                // The first image starts the countdown at the total show time. For example, 3 URLs
                // at 2 seconds each give 6. Later slides' images leave it running.
                if (position != 0) return
                timeLeft = AppConfig.splashUrls.size * eachAdSecs
                findViewById<Button>(R.id.skipButton).text = "${timeLeft}s " + resources.getText(R.string.skip)

                delayTimer.postDelayed({
                    countdownTimer()
                }, 0)
            }

            override fun onError(e: Exception) {
                println("Is in imageListener error $e")
                // No tick is left to start the main screen again, nor a second failing image
                delayTimer.removeCallbacksAndMessages(null)
                if (!isFinishing) goWebViewScreen()
            }
        })
    }

    internal fun countdownTimer() {
        // Clears any pending tick first, so only one countdown chain is ever running.
        delayTimer.removeCallbacksAndMessages(null)
        timeLeft--
        if (timeLeft > 0) {
            findViewById<Button>(R.id.skipButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.skipButton).text = "${timeLeft}s " + resources.getText(R.string.skip)

            // With one second left, the carousel stops so that no new slide appears just before
            // the screen changes.
            if (timeLeft == 1) findViewById<CarouselView>(R.id.carouselView).pauseCarousel()

            delayTimer.postDelayed({
                countdownTimer()
            }, 1000)

        } else {
            goWebViewScreen()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // a countdown left running must not start the main screen once the user has left
        delayTimer.removeCallbacksAndMessages(null)
    }

    internal fun goWebViewScreen() {
        startActivity(mainActivityIntent)
        // Finishing takes the splash off the back stack, so pressing back from the main screen
        // does not bring it back.
        finish()
    }
}

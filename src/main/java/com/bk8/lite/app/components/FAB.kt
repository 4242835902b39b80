/*
 * A draggable floating button sits inside a container that it moves by touch, snaps to the left or
 * right screen edge, and fans out a set of option icons around itself. Touches on the main button
 * move the container within vertical and horizontal bounds. A short tap toggles the menu, and a
 * longer press ends in a snap to the nearer edge. setupFabOptions must run before showMenu: it
 * creates the option views and, one second later, derives minX and minY, which drive both the
 * fan-out offsets and the vertical clamps. A 50 ms self-reposting check and an orientation
 * listener keep the container snapped and scaled to the display until the view is detached.
 */
package com.bk8.lite.app.components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.hardware.SensorManager
import android.os.Handler
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Display
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bk8.lite.app.R
import com.bk8.lite.app.models.FabOptionData
import com.bk8.lite.app.models.FabPosition
import com.bk8.lite.app.utils.FabUtils

class FAB(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    private var oldScreenWidth = 0
    private var oldScreenHeight = 0
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Offset between the container's origin and the raw touch point, taken at ACTION_DOWN, so the
     * container follows the finger without jumping.
     */
    private var dX = 0f
    private var dY = 0f
    /**
     * Time of the last ACTION_DOWN. An ACTION_UP less than 100 ms later counts as a tap.
     */
    internal var downTimestamp: Long = 0
    private var oldX = 0f
    private var oldY = 0f
    /**
     * Both stay 0 until a second after setupFabOptions. minX is negative (half the main button's
     * width plus an option's width), and minY is the main button's height minus an option's
     * height.
     */
    private var minX = 0
    private var minY = 0
    /**
     * Taken from FabUtils for the option count and used as a multiplier in the fan-out offsets and
     * in the vertical clamp margin.
     */
    private var maxLayer = 0
    private lateinit var fabOptionData: Array<FabOptionData>
    private lateinit var animatorSet: AnimatorSet
    /**
     * The edge the container was last placed or snapped to. CENTER_LEFT mirrors the options'
     * margins and their x offsets.
     */
    private var currentFabPos = 0
    /**
     * Set from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. handleBounds does nothing while it is
     * set.
     */
    private var isDragging = false
    var isMenuOpened = false
    internal var statusBarHeight = 0
    internal var ctx: Context = context
    internal var fabButtons: ArrayList<ImageView> = ArrayList()
    internal var fabAnimationDuration = 200
    internal var snapAnimationDuration = 100
    /**
     * False while the menu animator runs. showMenu and hideMenu ignore calls until it is back to
     * true.
     */
    var animationEnded = true
    private var positionHandler = Handler()
    private val timer = Handler()
    private val fabDimensionsTimer = Handler()
    private val mainFabPosListener = Handler()
    private var orientationListener: OrientationEventListener? = null

    constructor(context: Context) : this(context, null)

    interface FabDragListener {
        fun onDragEvent(event: Int)
    }

    init {
        // Inflating into this layout makes mainFab2, fab2Container and tempBtn children that
        // findViewById can reach.
        ctx = context
        (ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.fab, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // At this point the container is usually not measured yet, so this call only stores the
        // display size and the status bar height.
        getScreenDimensions()
        // This reposts itself every 50 ms until the view leaves its window. handleBounds returns
        // at once while dragging or before the container has a width.
        mainFabPosListener.postDelayed(object : Runnable {
            override fun run() {
                handleBounds()
                mainFabPosListener.postDelayed(this, 50)
            }
        }, 50)
        setupListener()
    }

    private fun setupListener() {

        findViewById<ImageView>(R.id.mainFab2)
            .setOnTouchListener { view, event ->
                var X = event.rawX.toInt()
                var Y = event.rawY.toInt()
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_DOWN -> {
                        isDragging = true
                        // Options are re-parked under the main button before the drag starts.
                        repositionFabOptions()
                        downTimestamp = System.currentTimeMillis()
                        oldX = findViewById<RelativeLayout>(R.id.fab2Container).x
                        oldY = findViewById<RelativeLayout>(R.id.fab2Container).y
                        // For example, with the container at y 300 and rawY 800, dY is -500, so
                        // moving the finger to 850 puts the container at 350.
                        dY = oldY - Y
                        dX = oldX - X
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Any move closes an open menu before the container moves.
                        if (isMenuOpened)
                            hideMenu()
                        // Top clamp: the container may go above 0 by half its height minus half
                        // the main button's height, less minY*maxLayer*0.75 of room for the fanned
                        // options. With a container of 400, a main button of 100, minY 60 and
                        // maxLayer 2, y is held at -60 or more.
                        if (dY + Y < -(findViewById<RelativeLayout>(R.id.fab2Container).height / 2 - findViewById<ImageView>(R.id.mainFab2).height / 2 - minY.toDouble() * maxLayer.toDouble() * 0.75)) {
                            findViewById<RelativeLayout>(R.id.fab2Container).y = -(findViewById<RelativeLayout>(R.id.fab2Container).height / 2 - findViewById<ImageView>(R.id.mainFab2).height / 2 - minY.toDouble() * maxLayer.toDouble() * 0.75).toFloat()
                        } else {
                            // Bottom clamp with the same margin plus the status bar. With the
                            // numbers above, screenHeight 2000 and a status bar of 60, y is held
                            // at 2000-250-90-60 = 1600 or less.
                            if(dY + Y + statusBarHeight + (findViewById<RelativeLayout>(R.id.fab2Container).height / 2 + findViewById<ImageView>(R.id.mainFab2).height / 2) + minY.toDouble() * maxLayer.toDouble() * 0.75 > screenHeight) {
                                findViewById<RelativeLayout>(R.id.fab2Container).y  = (screenHeight - (findViewById<RelativeLayout>(R.id.fab2Container).height / 2 + findViewById<ImageView>(R.id.mainFab2).height / 2) - minY.toDouble() * maxLayer.toDouble() * 0.75 - statusBarHeight).toFloat()
                            } else
                                findViewById<RelativeLayout>(R.id.fab2Container).y  = (dY + Y)
                        }
                        // The container's centre cannot leave the screen horizontally, so x stays
                        // between -width/2 and screenWidth-width/2.
                        if (dX + X < -(findViewById<RelativeLayout>(R.id.fab2Container).width / 2))
                            findViewById<RelativeLayout>(R.id.fab2Container).x  = (-findViewById<RelativeLayout>(R.id.fab2Container).width / 2).toFloat()
                        else {
                            if(dX + X + findViewById<RelativeLayout>(R.id.fab2Container).width / 2 > screenWidth)
                                findViewById<RelativeLayout>(R.id.fab2Container).x = (screenWidth - findViewById<RelativeLayout>(R.id.fab2Container).width / 2).toFloat()
                            else
                                findViewById<RelativeLayout>(R.id.fab2Container).x = (dX + X)
                        }

                    }
                    // a parent took the gesture: the periodic check snaps the button again
                    MotionEvent.ACTION_CANCEL -> isDragging = false
                    MotionEvent.ACTION_UP -> {
                        isDragging = false
                        // A press under 100 ms toggles the menu. A longer one snaps the container
                        // to an edge.
                        if ((System.currentTimeMillis() - downTimestamp < 100)) {
                            if(isMenuOpened)
                                hideMenu()
                            else
                                showMenu()
                        } else {
                            handleBounds()
                        }

                    }
                }
                // Every event is consumed, so the button keeps receiving the move and up events of
                // its gesture.
                true
            }

        // check if the user rotated the screen
        orientationListener = object : OrientationEventListener(ctx, SensorManager.SENSOR_DELAY_UI) {
            override fun onOrientationChanged(orientation: Int) {
                // Dropping the pending read debounces the sensor: only a change followed by a full
                // second without another change re-reads the display.
                timer.removeCallbacksAndMessages(null)
                timer.postDelayed({
                    getScreenDimensions()
                }, 1000)
            }
        }
        orientationListener?.enable()

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mainFabPosListener.removeCallbacksAndMessages(null)
        orientationListener?.disable()
        timer.removeCallbacksAndMessages(null)
    }

    /**
     * Parks each option so its centre is level with the main button's centre. For example, a main
     * button 160 high and an option 40 high give a top margin of 60. showMenu's translations start
     * from these spots.
     */
    private fun repositionFabOptions() {
        val size = fabButtons.size
        if (size > 0) {
            var i = 0
            do {
                val layoutParams = fabButtons[i].layoutParams as RelativeLayout.LayoutParams
                val leftMargin = findViewById<ImageView>(R.id.mainFab2).width / 4 - fabButtons[i].width / 2
                val topMargin = findViewById<ImageView>(R.id.mainFab2).height / 2 - fabButtons[i].height / 2
                // CENTER_LEFT is the left edge. There each option is centred at three quarters of
                // the main button's width, otherwise at one quarter. For example, main 160 and
                // option 40 give left margins of 100 and 20.
                if(currentFabPos == FabPosition.CENTER_LEFT)
                    layoutParams.setMargins(findViewById<ImageView>(R.id.mainFab2).width / 2 - fabButtons[i].width / 2 + findViewById<ImageView>(R.id.mainFab2).width / 4, topMargin, 0, 0)
                else
                    layoutParams.setMargins(leftMargin, topMargin, 0, 0)

                fabButtons[i].layoutParams = layoutParams
                i++
            } while (i < size)
        }
    }

    /**
     * Returns the container's vertical centre and its distance to the screen bottom. For example,
     * y 500 and height 400 give a middle of 700, and with screenHeight 2000 the result is 700 and
     * 1300.
     */
    fun mainFabEdgeDistance(): MainFABEdgeDistance {
        val mainFabMiddleY = (findViewById<RelativeLayout>(R.id.fab2Container).y + findViewById<RelativeLayout>(R.id.fab2Container).height / 2).toInt()
        return MainFABEdgeDistance(mainFabMiddleY, screenHeight - mainFabMiddleY);
    }

    /**
     * Each call appends to fabButtons. An option's index is both its view tag and its position in
     * fabOptionData.
     */
    fun setupFabOptions(fabOptions: Array<FabOptionData>) {
        fabOptionData = fabOptions
        var i = 0
        val lastIndex = fabOptionData.size - 1
        if (0 <= lastIndex) {
            do {
                fabButtons.add(insertFabOption(fabOptions[i], i))
                i++
            } while (i <= lastIndex)
        }

        maxLayer = FabUtils.getMaxLayer(fabButtons.size)

        fabDimensionsTimer.removeCallbacksAndMessages(null);
        // The delay gives the views time to be measured. For example, a main button 160 wide and
        // high with 40 px options gives minX -120 and minY 120.
        fabDimensionsTimer.postDelayed({
            minX = -(findViewById<ImageView>(R.id.mainFab2).width / 2 + fabButtons[0].width)
            minY = findViewById<ImageView>(R.id.mainFab2).height - fabButtons[0].height
        }, 1000)
    }

    /**
     * No default type is passed to getIdentifier, so data.icon has to name the resource type as
     * well as the entry.
     */
    private fun insertFabOption(data: FabOptionData, index: Int): ImageView {
        val btn = ImageView(ctx)
        val icon = resources.getIdentifier(data.icon, null, ctx.packageName)
        val drawable: Drawable = resources.getDrawable(icon)
        btn.tag = index
        btn.setImageDrawable(drawable)
        btn.setOnClickListener {
            // The tag is read when the click happens, and it maps the click back to its
            // FabOptionData.
            callFabOnClick(btn.tag as Int)
        }
        findViewById<RelativeLayout>(R.id.fab2Container).addView(btn)
        val layoutParams: RelativeLayout.LayoutParams =
                btn.layoutParams as RelativeLayout.LayoutParams
        // Options start 10 dp square and transparent. showMenu scales them by 4 and fades them in.
        layoutParams.height = dpToPx(10F)
        layoutParams.width = dpToPx(10F)
        btn.layoutParams = layoutParams
        btn.alpha = 0F
        return btn
    }

    /**
     * Builds one AnimatorSet that translates, scales and fades every option from its parked spot.
     * The set is kept so hideMenu can reverse it.
     */
    fun showMenu() {
        if (isMenuOpened || !animationEnded)
            return
        isMenuOpened = true
        animationEnded = false

        val animators = ArrayList<ObjectAnimator>()

        for (i in fabButtons.indices) {
            val layerNumber = FabUtils.getLayerNumber(fabButtons, fabButtons[i]);
            var x: Float
            var y: Float
            // Single layer: options form one column at minX, starting at -minY and spaced 2*minY
            // apart. With minY 120 and two options, y is -120 and 120. A lone option stays level
            // at 0.
            if (maxLayer == 1) {
                x = (minX).toFloat()
                y = (-minY + minY * 2 * i).toFloat()
                if(fabButtons.size == 1) {
                    y = 0f
                }
            } else {
                // Even count: x grows with the layer number, and y steps by minY per index,
                // shifted by -minY*maxLayer and by minY/maxLayer in integer division. With minY
                // 120 and maxLayer 2, option 0 gets y 120-240-60 = -180.
                if(fabButtons.size % 2 == 0) {
                    x = minX * layerNumber.toFloat()
                    y = (minY * (i + 1) + -minY * maxLayer).toFloat() - (minY / maxLayer)
                } else {
                    // Odd count: options on the outermost layer stay level with the main button,
                    // and the others step by minY.
                    x = minX * layerNumber.toFloat()
                    y = 0f
                    if(layerNumber != maxLayer)
                        y = (minY * (i + 1) + -minY * maxLayer).toFloat()
                }
            }
            // minX is negative, so on the left edge the flip makes the options fan rightwards into
            // the screen.
            if(currentFabPos == FabPosition.CENTER_LEFT)
                x = -x;
            animators.add(ObjectAnimator.ofFloat(fabButtons[i], "translationX", x))
            animators.add(ObjectAnimator.ofFloat(fabButtons[i], "translationY", y))
            animators.add(ObjectAnimator.ofFloat(fabButtons[i], "scaleX", 4F))
            animators.add(ObjectAnimator.ofFloat(fabButtons[i], "scaleY", 4F))
            animators.add(ObjectAnimator.ofFloat(fabButtons[i], "alpha", 1F))
        }
        animatorSet = AnimatorSet()
        // The listener fires after the forward run and again after the reverse in hideMenu, so
        // both directions reset animationEnded.
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                animationEnded = true
            }
        })
        animatorSet.playTogether(*animators.toTypedArray())
        animatorSet.duration = fabAnimationDuration.toLong()
        animatorSet.start()
    }

    /**
     * Plays the stored set backwards, returning the options to the translation, scale and alpha
     * they had when showMenu started it.
     */
    fun hideMenu() {
        if (!isMenuOpened || !animationEnded)
            return
        isMenuOpened = false
        animationEnded = false
        animatorSet.reverse()
    }

    /**
     * Retries every 50 ms until the container has a size. Duration 0 places the container at once.
     * Any position other than the two centres puts the container at 0, 0.
     */
    fun initializeFabPosition(position: Int) {
        currentFabPos = position
        positionHandler.removeCallbacksAndMessages(null);
        if(findViewById<RelativeLayout>(R.id.fab2Container).height < 1 || findViewById<RelativeLayout>(R.id.fab2Container).width < 1) {
            positionHandler = Handler()
            positionHandler.postDelayed(Runnable { this.initializeFabPosition(position) }, 50)
            return
        }
        val right = screenWidth - findViewById<RelativeLayout>(R.id.fab2Container).width.toFloat() / 2
        val left = -findViewById<RelativeLayout>(R.id.fab2Container).width.toFloat() / 2f
        // For example, screenHeight 2000, a status bar of 60 and a container 400 high give 970-200
        // = 770.
        val yCenter = (screenHeight - statusBarHeight).toFloat() / 2 - findViewById<RelativeLayout>(R.id.fab2Container).height / 2
        when (position) {
            FabPosition.CENTER_LEFT -> {
                findViewById<RelativeLayout>(R.id.fab2Container).apply {
                    animate().x(left).y(yCenter).setDuration(0).start()
                }
            }
            FabPosition.CENTER_RIGHT -> {
                findViewById<RelativeLayout>(R.id.fab2Container).apply {
                    animate().x(right).y(yCenter).setDuration(0).start()
                }
            }
            else -> {
                findViewById<RelativeLayout>(R.id.fab2Container).apply {
                    animate().x(0f).y(0f).setDuration(0).start()
                }
            }
        }
    }

    private fun handleBounds() {

        if (findViewById<RelativeLayout>(R.id.fab2Container) == null || findViewById<RelativeLayout>(R.id.fab2Container).width < 1)
            return
        if (isDragging)
            return;
        // For example, screenWidth 1080 and a container 400 wide at x 200 put the centre at 400,
        // which is at most 540, so it snaps to x -200.
        val mainFabMiddleX = findViewById<RelativeLayout>(R.id.fab2Container).x + findViewById<RelativeLayout>(R.id.fab2Container).width / 2
        val animateX: Float
        // The container snaps to the side holding its centre: left is CENTER_LEFT, right is
        // CENTER_RIGHT.
        if (mainFabMiddleX <= screenWidth / 2) {
            animateX = -findViewById<RelativeLayout>(R.id.fab2Container).width.toFloat() / 2
            currentFabPos = FabPosition.CENTER_LEFT
        } else {
            animateX = screenWidth - findViewById<RelativeLayout>(R.id.fab2Container).width.toFloat() / 2
            currentFabPos = FabPosition.CENTER_RIGHT
        }
        // Margins follow the newly chosen side before the container slides there.
        repositionFabOptions()
        findViewById<RelativeLayout>(R.id.fab2Container)
                .animate()
                .x(animateX)
                .setDuration(snapAnimationDuration.toLong())
                .start()
    }

    /**
     * Stores the previous size. When the size has changed and the container is measured, the main
     * button's top is rescaled to the new usable height and clamped with the same bounds used
     * while dragging.
     */
    fun getScreenDimensions() {
        val display: Display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        oldScreenWidth = screenWidth
        oldScreenHeight = screenHeight

        screenWidth = display.width
        screenHeight = display.height

        // If the system dimension is not found, the previous status bar height is kept.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId)
        }

        if (oldScreenWidth == screenWidth && oldScreenHeight == screenHeight || findViewById<RelativeLayout>(R.id.fab2Container).width < 1 || findViewById<RelativeLayout>(R.id.fab2Container).height < 1)
            return

        // Reposition FAB
        var oldY = findViewById<RelativeLayout>(R.id.fab2Container).y + findViewById<RelativeLayout>(R.id.fab2Container).height / 2 - findViewById<ImageView>(R.id.mainFab2).height / 2

        // For example, a top of 500 in an old usable height of 1940 and a new one of 1020 maps to
        // about 262.9. Half the main button's height minus half the container's height then turns
        // that back into a container origin.
        var y = (oldY / (oldScreenHeight - statusBarHeight) * (screenHeight - statusBarHeight)) + findViewById<ImageView>(R.id.mainFab2).height / 2 - findViewById<RelativeLayout>(R.id.fab2Container).height / 2

        if (y < -(findViewById<RelativeLayout>(R.id.fab2Container).height / 2 - findViewById<ImageView>(R.id.mainFab2).height / 2 - minY.toDouble() * maxLayer.toDouble() * 0.75)) {
            y = (-(findViewById<RelativeLayout>(R.id.fab2Container).height / 2 - findViewById<ImageView>(R.id.mainFab2).height / 2 - minY.toDouble() * maxLayer.toDouble() * 0.75)).toFloat()
        } else {
            if(statusBarHeight + y + (findViewById<RelativeLayout>(R.id.fab2Container).height / 2 + findViewById<ImageView>(R.id.mainFab2).height / 2) + minY.toDouble() * maxLayer.toDouble() * 0.75 > screenHeight) {
                y = (screenHeight - (findViewById<RelativeLayout>(R.id.fab2Container).height / 2 + findViewById<ImageView>(R.id.mainFab2).height / 2) - minY.toDouble() * maxLayer.toDouble() * 0.75 - statusBarHeight).toFloat()
            }
        }

        findViewById<RelativeLayout>(R.id.fab2Container)
            .animate()
            .y(y)
            .setDuration(snapAnimationDuration.toLong())
            .start()
    }

    /**
     * The option's listener is set on tempBtn and run through callOnClick, so it receives tempBtn
     * as its view. While the menu is closed, a click opens it instead.
     */
    private fun callFabOnClick(i: Int) {
        findViewById<Button>(R.id.tempBtn).setOnClickListener(fabOptionData[i].onClickListener)

        if (isMenuOpened)
            findViewById<Button>(R.id.tempBtn).callOnClick();
        else
            showMenu();

    }

    /**
     * The result is truncated, so 10 dp at density 2.75 gives 27 px.
     */
    private fun dpToPx(sizeInDp: Float): Int {
        return TypedValue
            .applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                sizeInDp, resources.displayMetrics
            ).toInt()
    }

}

/*
 * Makes smooth scrolling in a RecyclerView slower than the library default while keeping normal
 * linear layout. smoothScrollToPosition builds its own LinearSmoothScroller, which uses this
 * manager's scroll vector for direction and a custom per-pixel time for speed.
 */
package com.evnevan.evnevan.common.utils

import android.content.Context
import android.graphics.PointF
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.DisplayMetrics

class SmoothLayoutManager : LinearLayoutManager {

    constructor(context: Context) : super(context)

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        // The scroll started here is replaced by startSmoothScroll below, which stops any smooth
        // scroller that is still running.
        super.smoothScrollToPosition(recyclerView, state, position)
        val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {

            override fun computeScrollVectorForPosition(targetPosition: Int): PointF {
                return this@SmoothLayoutManager.computeScrollVectorForPosition(targetPosition)
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Milliseconds per pixel: at 320 dpi this is 0.3125 ms, so one inch takes 100 ms,
                // four times the library's default of 25 ms.
                return 100f / displayMetrics.densityDpi
            }
        }
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)

    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)


}

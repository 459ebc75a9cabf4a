/*
 * Shows a touch-blocking busy overlay over whatever it covers. It starts hidden, and only
 * setLoading changes that.
 */
package com.evnevan.evnevan.common.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.evnevan.evnevan.R

/**
 * A busy overlay: a spinning progress over a dimmed background that takes the touches meanwhile.
 */
class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    init {
        setBackgroundColor(resources.getColor(R.color.overlay))
        // Being clickable makes the overlay consume taps, so the views beneath it get none while
        // it is visible.
        isClickable = true
        addView(ProgressBar(context).apply { isIndeterminate = true },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        visibility = GONE
    }

    fun setLoading(loading: Boolean) {
        visibility = if (loading) VISIBLE else GONE
    }
}

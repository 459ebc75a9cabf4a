package com.evnevan.evnevan.common.utils

import android.os.SystemClock
import android.view.View

class ViewUtils {

    companion object {

        private const val SAFE_CLICK_INTERVAL_MS = 600L

        fun onSafeClick(view: View, listener: View.OnClickListener) {
            view.onSafeClick(listener)
        }

        /**
         * Sets a click listener that ignores a click coming within 600 ms of the last one it passed on.
         */
        @JvmName("onSafeClickExtension")
        fun View.onSafeClick(listener: View.OnClickListener) {
            var lastClickTime: Long? = null
            setOnClickListener { view ->
                val now = SystemClock.elapsedRealtime()
                if (lastClickTime == null || now - lastClickTime!! >= SAFE_CLICK_INTERVAL_MS) {
                    lastClickTime = now
                    listener.onClick(view)
                }
            }
        }
    }
}

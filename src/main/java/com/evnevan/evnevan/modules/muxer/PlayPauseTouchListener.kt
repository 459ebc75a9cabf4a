package com.evnevan.evnevan.modules.muxer

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import com.evnevan.evnevan.R

/**
 * Changes the volume by horizontal swiping and briefly shows the play/pause button on a tap
 */
class PlayPauseTouchListener(private val activity: MuxerActivity?) : View.OnTouchListener {

    private var startX: Float = 0f
    private var startY: Float = 0f
    private var previousXPosition = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // Resetting the reference on ACTION_DOWN makes dx zero on the first event.
        previousXPosition = if (event.action == MotionEvent.ACTION_DOWN) event.x.toInt() else previousXPosition
        var dx = event.x.toInt() - previousXPosition
        // Every 2.5 px of horizontal travel changes the volume by one. For example, 10 px to the
        // right adds 4.
        dx = (dx / 2.5f).toInt()
        previousXPosition = event.x.toInt()
        var updatedVolume = activity!!.volume
        updatedVolume += dx
        // The volume is clamped to the range 0..100.
        updatedVolume = if (updatedVolume > 100) 100f else updatedVolume
        updatedVolume = if (updatedVolume < 0) 0f else updatedVolume
        activity.setVolume(updatedVolume)

        // The touch has been released
        var viewClicked = false
        // The touch has been cancelled
        var swipeCancelled = false

        if (event.action == MotionEvent.ACTION_DOWN) {
            startX = event.x
            startY = event.y
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            startX += 20f
            startY += 20f
        } else if (event.action == MotionEvent.ACTION_UP) {
            viewClicked = true
        } else if (event.action == MotionEvent.ACTION_CANCEL) {
            swipeCancelled = true
        }

        if (viewClicked || swipeCancelled) {
            // Make play button temporarily available if
            // swipe is assumed to be a click
            val distanceFromStart = 100 * previousXPosition / startX
            // distanceFromStart is the last X as a percentage of startX.
            if (viewClicked && activity.isCurrentMusicTrackAvailable()) {
                // Shown only above 85 percent. For example, startX 200 and release at 180 give 90,
                // a difference of 10.
                if (100 - distanceFromStart < 15) {
                    activity.findViewById<ImageButton>(R.id.playPauseButton).visibility = View.VISIBLE
                    activity.findViewById<ImageButton>(R.id.playPauseButton).animate().alpha(1.0f).setStartDelay(0).withEndAction {
                        // The button fades out after 1250 ms and is then hidden.
                        activity.findViewById<ImageButton>(R.id.playPauseButton).animate().alpha(0.0f).setStartDelay(1250).withEndAction { activity.findViewById<ImageButton>(R.id.playPauseButton).visibility = View.INVISIBLE }.start()
                    }.start()
                }
            }
            // Reset after release or cancel.
            previousXPosition = 0
        }
        return true
    }
}

package com.evnevan.evnevan.modules.muxer

import android.support.v7.widget.RecyclerView
import android.view.View
import com.evnevan.evnevan.R

/**
 * Hides the origin recycler view, shows the target recycler view
 * and animates the items of the target recycler view stepping up
 *
 * @param activity
 * @param recyclerOrigin
 * @param recyclerTarget
 * @param adapterTarget
 * @param fromCategoriesToTracks true for tracks animation, selects the first music item
 * @param targetItemCount position of the last item to animate
 */
internal class AnimateCategoriesStepDownRunnable(
        private val activity: MuxerActivity?, private val recyclerOrigin: RecyclerView,
        private val recyclerTarget: RecyclerView, private val adapterTarget: RecyclerView.Adapter<*>?,
        private val fromCategoriesToTracks: Boolean, private val targetItemCount: Int) : Runnable {

    override fun run() {
        // Hide the origin recycler view (eg. categories list)
        recyclerOrigin.visibility = View.INVISIBLE

        // Make the target recycler view with its initially invisible items visible (eg. tracks list)
        recyclerTarget.visibility = View.VISIBLE
        adapterTarget!!.notifyDataSetChanged()

        // End action, attached to the first step up animation only
        var stepUpEndAction: Runnable? = Runnable {
            if (fromCategoriesToTracks) {
                activity!!.selectFirstMusicItem()
            }
            // Delayed end of the entering items animation
            val musicRecyclerView = activity!!.findViewById<RecyclerView>(R.id.musicRecyclerView)
            // The entering flag stays set for 300 ms after the first animation ends, so clicks
            // remain blocked meanwhile.
            musicRecyclerView.postDelayed({ activity.animatingEnteringItems = false }, 300)
        }
        // Posting waits until the target has been laid out, so findViewByPosition can return the
        // item views.
        recyclerTarget.post {
            activity!!.animatingEnteringItems = true
            // Position of the item to animate
            var index = 0
            // Positions 0 through targetItemCount are visited inclusively, so a count of 4
            // animates five positions.
            if (targetItemCount >= 0) {
                do {
                    // Positions that are not laid out return null and are skipped.
                    val itemView = recyclerTarget.layoutManager.findViewByPosition(index)
                    if (itemView != null) {
                        MusicItemAnimator().createStepUp(itemView, stepUpEndAction).start()
                        // Clearing after the first started animation attaches the end action to
                        // that one animation only.
                        stepUpEndAction = null
                    }
                    index++
                } while (index != targetItemCount + 1)
            }
            // The exiting flag is cleared as soon as the step-up animations have been started, not
            // when they finish.
            activity.animatingExitingItems = false
        }
    }
}

package com.evnevan.evnevan.modules.muxer

import android.support.v7.widget.RecyclerView
import com.evnevan.evnevan.R
import java.io.Serializable

/**
 * After the recycler view adapter is notified that the underlying data
 * changed, the categories are animated once the recycler view has been laid out
 */
class OnCreateRunnable(private val activity: MuxerActivity?) : Runnable, Serializable {
    override fun run() {
        // Notify the adapter that the data has changed
        activity!!.categoryAdapter.notifyDataSetChanged()
        val categoryRecyclerView = activity.findViewById<RecyclerView>(R.id.categoryRecyclerView)
        // Posting waits until the refreshed list has been laid out, so the category item views
        // exist when they are animated.
        categoryRecyclerView.post { activity.animateCategories(false) }
    }
}

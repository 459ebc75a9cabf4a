/*
 * Each property calls findViewById on every read, so nothing is cached. A read before the layout
 * is set, or on an activity with another layout, throws instead of giving null, because the
 * declared types are non-null.
 */
package kotlinx.android.synthetic.main.activity_muxer

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.evnevan.evnevan.R
import com.evnevan.evnevan.modules.main.CircleProgressBar

// The views of activity_muxer by id, as the Kotlin Android Extensions would give them.

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.toolbarTitleTextView: TextView get() = findViewById(R.id.toolbarTitleTextView)
val Activity.toolbarActionButton: Button get() = findViewById(R.id.toolbarActionButton)
val Activity.lottie_animation_view: LottieAnimationView get() = findViewById(R.id.lottie_animation_view)
val Activity.categoryRecyclerView: RecyclerView get() = findViewById(R.id.categoryRecyclerView)
val Activity.musicRecyclerView: RecyclerView get() = findViewById(R.id.musicRecyclerView)
val Activity.hintTextView: TextView get() = findViewById(R.id.hintTextView)
/**
 * Typed only as View, since callers just show or hide this container around the ring below.
 */
val Activity.progressBarMuxerLayout: View get() = findViewById(R.id.progressBarMuxerLayout)
/**
 * The CircleProgressBar whose progress field drives the muxing ring.
 */
val Activity.progressBarMuxer: CircleProgressBar get() = findViewById(R.id.progressBarMuxer)

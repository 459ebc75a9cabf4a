package kotlinx.android.synthetic.main.activity_splash

import android.app.Activity
import android.view.View
import com.evnevan.evnevan.R

// The views of activity_splash by id, as the Kotlin Android Extensions would give them.

val Activity.contentLayout: View get() = findViewById(R.id.contentLayout)

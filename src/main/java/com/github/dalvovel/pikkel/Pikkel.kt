package com.github.dalvovel.pikkel

import android.os.Bundle

/**
 * Keeps an object's state values in [pikkelBundle] and carries that bundle through a saved state.
 */
interface Pikkel {

    val pikkelBundle: Bundle

    fun saveInstanceState(outState: Bundle) {
        outState.putBundle(PIKKEL_BUNDLE_KEY, pikkelBundle)
    }

    fun restoreInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.getBundle(PIKKEL_BUNDLE_KEY)?.let { pikkelBundle.putAll(it) }
    }

    companion object {
        private const val PIKKEL_BUNDLE_KEY = "pikkel_bundle"
    }
}

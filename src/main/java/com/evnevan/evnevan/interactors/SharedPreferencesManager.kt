/*
 * Reads and writes the tutorial flag in the app's default shared preferences. The flag reads as
 * true until something stores false.
 */
package com.evnevan.evnevan.interactors

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class SharedPreferencesManager(context: Context) {

    private val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * True until the user has selected a song once.
     */
    var tutorialNeeded: Boolean
        get() = sharedPrefs.getBoolean(TUTORIAL_NEEDED_KEY, true)
        set(value) = sharedPrefs.edit().putBoolean(TUTORIAL_NEEDED_KEY, value).apply()

    companion object {
        // Installs that already stored the flag under this key would read the default true again
        // if the key were renamed.
        private const val TUTORIAL_NEEDED_KEY = "tutorialNeeded"
    }
}

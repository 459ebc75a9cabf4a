/*
 * Holds the splash for SPLASH_TIME milliseconds, then asks SplashActivity to navigate on. The
 * timer callback and the mainActivityAccessible setter coordinate through two flags. Whichever of
 * them sees both conditions met posts navigateToMainActivity.
 */
package com.evnevan.evnevan.modules.splash

import android.os.Bundle
import android.os.Handler
import com.evnevan.evnevan.common.BasePresenter

class SplashPresenter : BasePresenter<SplashActivity>() {

    companion object {
        private const val SPLASH_TIME = 2000L
    }

    /**
     * Set only by the timer when the activity was not yet accessible at that moment.
     */
    private var splashTimeElapsed = false

    var mainActivityAccessible = false
        set(value) {
            field = value
            // Example: the timer fires at 2000 ms while the flag is false and sets
            // splashTimeElapsed. A later onResume then sets the flag true and navigation is posted
            // here.
            if (field && splashTimeElapsed){
                postToFront(object: FrontAction<SplashActivity>{
                    override fun execute(view: SplashActivity) {
                        view.navigateToMainActivity()
                    }
                })
            }
        }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // Handler() binds to the calling thread's Looper, so run executes on that thread.
        val handler = Handler()
        handler.postDelayed(object : Runnable{
            override fun run() {
                if (mainActivityAccessible){
                    postToFront(object : FrontAction<SplashActivity>{
                        override fun execute(view: SplashActivity) {
                            view.navigateToMainActivity()
                        }
                    })
                }else{
                    splashTimeElapsed = true
                }
            }
        }, SPLASH_TIME)
    }
}

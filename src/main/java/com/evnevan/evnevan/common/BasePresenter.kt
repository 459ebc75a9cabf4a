/*
 * Presenter base that stores the Android context given by the view and lets actions target the
 * view even while none is attached. postToFront runs an action at once when a view is present and
 * otherwise queues it. onTakeView drains the queue in posting order when a view arrives.
 */
package com.evnevan.evnevan.common

import android.content.Context
import android.os.Bundle
import android.support.annotation.CallSuper
import com.github.dalvovel.pikkel.Pikkel
import com.github.dalvovel.pikkel.PikkelDelegate
import nucleus.presenter.Presenter
import java.util.ArrayList

open class BasePresenter<View> : Presenter<View>(), Pikkel by PikkelDelegate() {

    private val frontActions: ArrayList<FrontAction<in View>> = ArrayList<FrontAction<in View>>()
    /**
     * Set only by initData; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        restoreInstanceState(savedState)
    }

    override fun onTakeView(view: View) {
        if (frontActions.size > 0) {
            while (frontActions.size > 0) {
                frontActions[0].execute(view)
                // Removal follows execution, so an action that throws stays at the head of the
                // queue.
                frontActions.removeAt(0)
            }
        }
    }

    override fun onSave(state: Bundle) {
        super.onSave(state)
        saveInstanceState(state)
    }

    @CallSuper
    open fun initData(context: Context, data: Bundle?) {
        this.context = context
    }

    fun postToFront(action: FrontAction<in View>) {
        if (view == null) {
            frontActions.add(action)
        } else {
            action.execute(view!!)
        }
    }

    interface FrontAction<View> {
        fun execute(view: View)
    }
}

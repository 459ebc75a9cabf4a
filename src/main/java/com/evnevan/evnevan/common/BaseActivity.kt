/*
 * Base activity that wires a Nucleus presenter to the screen and keeps Pikkel-declared fields
 * across recreation. onCreate runs in a fixed order: restore saved fields, hand the intent extras
 * to the presenter, set the layout, then let the subclass bind views. That order means setUpViews
 * can rely on both restored state and presenter data.
 */
package com.evnevan.evnevan.common

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.widget.Toast
import com.github.dalvovel.pikkel.Pikkel
import com.github.dalvovel.pikkel.PikkelDelegate
import nucleus.presenter.Presenter
import nucleus.view.NucleusAppCompatActivity

abstract class BaseActivity<P : BasePresenter<*>> : NucleusAppCompatActivity<Presenter<*>>(), Pikkel by PikkelDelegate() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restoreInstanceState(savedInstanceState)
        presenter.initData(this, intent.extras)
        onWindowFocusChanged(true)
        // The layout must be set before setUpViews so that subclasses can look up their views.
        setContentView(getLayoutId())
        setUpViews(savedInstanceState)
    }

    override fun onResume() {
        try {
            super.onResume()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    @LayoutRes
    protected abstract fun getLayoutId(): Int

    protected abstract fun setUpViews(savedInstanceState: Bundle?)

    fun showError(errorMessage: String) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun getPresenter(): P {
        return super.getPresenter() as P
    }

}

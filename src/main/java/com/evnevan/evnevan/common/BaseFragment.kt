/*
 * Fragment counterpart of the activity base: it restores Pikkel fields, passes the fragment
 * arguments to its Nucleus presenter, inflates the subclass layout and calls setUpViews once the
 * view exists. Saved fields are written back in onSaveInstanceState.
 */
package com.evnevan.evnevan.common

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.github.dalvovel.pikkel.Pikkel
import com.github.dalvovel.pikkel.PikkelDelegate
import nucleus.presenter.Presenter
import nucleus.view.NucleusSupportFragment

abstract class BaseFragment<P : BasePresenter<*>> : NucleusSupportFragment<Presenter<*>>(), Pikkel by PikkelDelegate() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restoreInstanceState(savedInstanceState)
        // initData is skipped if the fragment has no context yet, which leaves the presenter's
        // context uninitialised.
        context?.let {
            presenter.initData(it, arguments)
        }
    }

    @LayoutRes
    protected abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpViews()
    }

    protected abstract fun setUpViews()

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        saveInstanceState(bundle)
    }

    fun showError(errorMessage: String) {
        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun getPresenter(): P {
        return super.getPresenter() as P
    }

}

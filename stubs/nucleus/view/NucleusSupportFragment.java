// Stand-in for the Nucleus library (not served by any registry): a support Fragment that owns the
// presenter named by its @RequiresPresenter; the view is taken on resume and dropped on pause.
package nucleus.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import nucleus.presenter.Presenter;

public abstract class NucleusSupportFragment<P extends Presenter> extends Fragment {

    private final PresenterLifecycle<P> lifecycle = new PresenterLifecycle<>(getClass());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.restore(savedInstanceState);
    }

    public P getPresenter() {
        return lifecycle.getPresenter();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResume() {
        super.onResume();
        getPresenter().takeView(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycle.dropView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycle.save(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() == null || getActivity().isFinishing() || isRemoving()) {
            lifecycle.destroy();
        }
    }
}

// Stand-in for the Nucleus library (not served by any registry): an AppCompatActivity that owns the
// presenter named by its @RequiresPresenter; the view is taken on resume and dropped on pause.
package nucleus.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import nucleus.presenter.Presenter;

public abstract class NucleusAppCompatActivity<P extends Presenter> extends AppCompatActivity {

    private final PresenterLifecycle<P> lifecycle = new PresenterLifecycle<>(getClass());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.restore(savedInstanceState);
    }

    public P getPresenter() {
        return lifecycle.getPresenter();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onResume() {
        super.onResume();
        getPresenter().takeView(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycle.dropView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycle.save(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            lifecycle.destroy();
        }
    }
}

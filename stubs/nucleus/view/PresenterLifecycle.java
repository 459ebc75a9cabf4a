// Stand-in for the Nucleus library (not served by any registry): creates the presenter that a view's
// @RequiresPresenter names and carries its state through the view's saved state.
package nucleus.view;

import android.os.Bundle;

import nucleus.factory.RequiresPresenter;
import nucleus.presenter.Presenter;

final class PresenterLifecycle<P extends Presenter> {

    private static final String PRESENTER_STATE_KEY = "presenter_state";

    private final Class<?> viewClass;
    private Bundle presenterState;
    private P presenter;

    PresenterLifecycle(Class<?> viewClass) {
        this.viewClass = viewClass;
    }

    void restore(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            presenterState = savedInstanceState.getBundle(PRESENTER_STATE_KEY);
        }
    }

    @SuppressWarnings("unchecked")
    P getPresenter() {
        if (presenter == null) {
            RequiresPresenter annotation = viewClass.getAnnotation(RequiresPresenter.class);
            try {
                presenter = (P) annotation.value().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            presenter.create(presenterState);
        }
        return presenter;
    }

    void save(Bundle outState) {
        Bundle state = new Bundle();
        getPresenter().save(state);
        outState.putBundle(PRESENTER_STATE_KEY, state);
    }

    void dropView() {
        if (presenter != null) {
            presenter.dropView();
        }
    }

    void destroy() {
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }
}

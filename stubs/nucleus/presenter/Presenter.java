// Stand-in for the Nucleus library (not served by any registry): a presenter that outlives its view's
// pauses; its view is attached between takeView and dropView.
package nucleus.presenter;

import android.os.Bundle;

public class Presenter<View> {

    private View view;

    protected void onCreate(Bundle savedState) {
    }

    protected void onDestroy() {
    }

    protected void onSave(Bundle state) {
    }

    protected void onTakeView(View view) {
    }

    protected void onDropView() {
    }

    public final View getView() {
        return view;
    }

    public final void create(Bundle savedState) {
        onCreate(savedState);
    }

    public final void destroy() {
        onDestroy();
    }

    public final void save(Bundle state) {
        onSave(state);
    }

    public final void takeView(View view) {
        this.view = view;
        onTakeView(view);
    }

    public final void dropView() {
        onDropView();
        this.view = null;
    }
}

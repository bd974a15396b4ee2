// Stand-in for the data binding runtime's ViewDataBinding: a layout's root, its observed fields, and bindings run again at once on a change.
package androidx.databinding;

import android.view.View;

import unnamed.ObservableRef;

public abstract class ViewDataBinding extends BaseObservable {
    public final View mRoot;
    public final ObservableRef[] mLocalFieldObservers;

    protected ViewDataBinding(View root, int localFieldCount) {
        mRoot = root;
        mLocalFieldObservers = new ObservableRef[localFieldCount];
    }

    public View getRoot() {
        return mRoot;
    }

    /** Observes [observable] as local field [localFieldId]; true when the observed object changed. */
    protected boolean updateRegistration(int localFieldId, BaseObservable observable) {
        ObservableRef ref = mLocalFieldObservers[localFieldId];
        if (ref == null) {
            ref = mLocalFieldObservers[localFieldId] = new ObservableRef(this, localFieldId);
        }
        return ref.setTarget(observable);
    }

    /** A property of an observed field changed: bind again when the binding says so. */
    public void handleFieldChange(int localFieldId, Object sender, int propertyId) {
        if (onFieldChange(localFieldId, sender, propertyId)) {
            requestRebind();
        }
    }

    protected abstract boolean onFieldChange(int localFieldId, Object sender, int propertyId);

    /** Runs the bindings at once (the real runtime waits for the next frame). */
    public void requestRebind() {
        executeBindings();
    }

    protected abstract void executeBindings();
}

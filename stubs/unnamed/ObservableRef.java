// Stand-in for the data binding runtime's WeakListener: a binding's weak link to one observed field, passing its property changes on.
package unnamed;

import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;

import java.lang.ref.WeakReference;

public final class ObservableRef implements BaseObservable.OnPropertyChangedCallback {
    private final WeakReference<ViewDataBinding> binding;
    private final int localFieldId;
    private BaseObservable target;

    public ObservableRef(ViewDataBinding binding, int localFieldId) {
        this.binding = new WeakReference<>(binding);
        this.localFieldId = localFieldId;
    }

    /** Observes [observable] instead of the earlier target; true when it changed. */
    public boolean setTarget(BaseObservable observable) {
        if (observable == target) {
            return false;
        }
        unregister();
        target = observable;
        if (observable != null) {
            observable.addOnPropertyChangedCallback(this);
        }
        return true;
    }

    /** Stops observing. */
    public void unregister() {
        if (target != null) {
            target.removeOnPropertyChangedCallback(this);
        }
        target = null;
    }

    @Override
    public void onPropertyChanged(Object sender, int propertyId) {
        ViewDataBinding owner = binding.get();
        if (owner == null) {
            unregister();
        } else {
            // Unlike the data binding runtime, which ignores changes whose sender is not the
            // current target, this stub forwards every change to the binding.
            owner.handleFieldChange(localFieldId, sender, propertyId);
        }
    }
}

// Stand-in for the data binding runtime's BaseObservable: notifies its registered callbacks of a changed property id.
package androidx.databinding;

import java.util.concurrent.CopyOnWriteArrayList;

public class BaseObservable {
    /** Told of a changed property (id 0 means all of them). */
    public interface OnPropertyChangedCallback {
        void onPropertyChanged(Object sender, int propertyId);
    }

    private final CopyOnWriteArrayList<OnPropertyChangedCallback> callbacks = new CopyOnWriteArrayList<>();

    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.remove(callback);
    }

    public void notifyPropertyChanged(int propertyId) {
        for (OnPropertyChangedCallback callback : callbacks) {
            callback.onPropertyChanged(this, propertyId);
        }
    }
}

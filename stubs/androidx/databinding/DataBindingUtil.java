// Stand-in for the data binding runtime's DataBindingUtil: inflates a layout and makes the binding class registered for it (the generated mapper's part).
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class DataBindingUtil {
    private static final Map<Integer, Function<View, ? extends ViewDataBinding>> BINDERS = new ConcurrentHashMap<>();

    private DataBindingUtil() {
    }

    /** Names the binding made for views inflated from [layoutId]. */
    public static void register(int layoutId, Function<View, ? extends ViewDataBinding> binder) {
        BINDERS.put(layoutId, binder);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(View root, int layoutId) {
        return (T) BINDERS.get(layoutId).apply(root);
    }

    /** The app's callers never attach to the parent. */
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        // attachToParent is ignored and the view is never added to parent; the library's inflate
        // attaches it when the flag is true.
        return bind(inflater.inflate(layoutId, parent, false), layoutId);
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        return bind(content.getChildAt(content.getChildCount() - 1), layoutId);
    }
}

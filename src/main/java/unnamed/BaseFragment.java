package unnamed;

import android.app.Fragment;

/** Base of the app's fragments (framework fragments). */
public abstract class BaseFragment extends Fragment {
    /** Set once the fragment's view is gone. */
    protected boolean destroyed;
}

/*
 * Hand-written data binding for the splash screen. The state object is registered as observable
 * field 0, and any change it reports marks the binding dirty. The next executeBindings pass copies
 * the state's text into the text view and shows or hides the whole root.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/** Binding of fragment_splash_screen_default: the state's text in its text view, hidden when disabled. */
public class FragmentSplashScreenBinding extends ViewDataBinding {
    public SplashState state;
    public long dirtyFlags;
    private final TextView stateText;

    public FragmentSplashScreenBinding(View root) {
        // The 1 is the number of observable fields this binding tracks: only the state.
        super(root, 1);
        stateText = root.findViewById(com.omnotv.app.omno.globe.R.id.splash_state_text);
    }

    public boolean updateStateRegistration(SplashState state) {
        // Registering the state in slot 0 makes its change notifications reach onFieldChange
        // below; passing a new state swaps the observed object.
        return updateRegistration(0, state);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object sender, int propertyId) {
        synchronized (this) {
            // Every change, whatever its field or property id, sets the one dirty bit, so the next
            // pass re-applies both text and visibility.
            dirtyFlags |= 0x1L;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long flags;
        // Flags are read and cleared under the same lock onFieldChange uses, so a change that
        // arrives while bindings are applied is kept for the next pass.
        synchronized (this) {
            flags = dirtyFlags;
            dirtyFlags = 0;
        }
        SplashState current = state;
        // Nothing is applied while the state is null; the view keeps whatever it showed before.
        if (flags != 0 && current != null) {
            stateText.setText(current.text);
            mRoot.setVisibility(current.enabled ? View.VISIBLE : View.GONE);
        }
    }
}

/*
 * Holds the splash text, empty at first, and whether it shows, true at first.
 */
package unnamed;

import androidx.databinding.BaseObservable;

/** What the splash screen shows: a progress text, and whether it is shown at all. */
public final class SplashState extends BaseObservable {
    public String text = "";
    public boolean enabled = true;
}

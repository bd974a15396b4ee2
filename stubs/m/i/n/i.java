// Stand-in for an outside start-up hook that MainActivity.onCreate calls first: it does nothing, so onCreate goes on.
package m.i.n;

import android.app.Activity;

public final class i {
    private i() {
    }

    public static void onCreate(Activity activity) {
    }
}

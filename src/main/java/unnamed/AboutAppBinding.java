package unnamed;

import android.view.View;
import android.widget.TextView;

import com.omnotv.app.omno.globe.R;
import timber.log.Timber;

/** Binding of about_app_layout: the copyright and version texts. */
public class AboutAppBinding extends PartBinding {
    public final TextView copyright;
    public final TextView version;

    public AboutAppBinding(View root) {
        super(root);
        copyright = root.findViewById(R.id.copyright);
        version = root.findViewById(R.id.version);
        // The version text is the app's version name, as the layout's binding expression gave it.
        try {
            version.setText(root.getContext().getPackageManager()
                    .getPackageInfo(root.getContext().getPackageName(), 0).versionName);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the error is logged and the version view keeps its
            // layout text.
            Timber.e(e);
        }
    }
}

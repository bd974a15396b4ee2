/*
 * Looks up the key screen's list, switch and add button in the given root once, at construction;
 * an id missing from the layout leaves its field null.
 */
package unnamed;

import android.view.View;
import android.widget.CompoundButton;

import com.omnotv.app.omno.globe.R;
import com.telvovia.stbemu.keymap.KeyMapListView;

/** Binding of activity_keymap: the key list, the custom-mapping switch and the add-key button. */
public class ActivityKeymapBinding extends PartBinding {
    public final KeyMapListView keysList;
    public final CompoundButton mappingSwitch;
    public final View addKeyButton;

    public ActivityKeymapBinding(View root) {
        super(root);
        keysList = root.findViewById(R.id.keys_list);
        mappingSwitch = root.findViewById(R.id.mapping_switch);
        addKeyButton = root.findViewById(R.id.add_key_button);
    }
}

/*
 * Screen that lists key mappings and lets the user switch between two sets of them. onCreate sets
 * up the binding, a vertical RecyclerView, a KeyAdapter built on the injected
 * RemoteControlDatasource, and listeners for the mapping switch and the add-key button. onResume
 * calls reloadKeys with the switch's current state, which rebuilds the adapter's items from the
 * database one remote key at a time. keyAdapter is only created in onCreate, so reloadKeys depends
 * on onCreate having run first and throws if called earlier.
 */
package com.telvovia.stbemu.keymap;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ActivityInitializer;
import unnamed.BaseActivity;
import unnamed.CheckedChangeListener;
import unnamed.ClickActionListener;
import kotlin.collections.CollectionsKt;
import androidx.databinding.DataBindingUtil;
import unnamed.DatabaseExtensions;
import unnamed.KeyAdapter;
import unnamed.KeyEntry;
import unnamed.KeyQueryFunction;
import unnamed.KeymapEntry;
import unnamed.ActivityKeymapBinding;
import kotlin.jvm.internal.Intrinsics;
import unnamed.RemoteControlDatasource;
import unnamed.RemoteKey;
import androidx.databinding.ViewDataBinding;

public final class KeymapActivity extends BaseActivity {
    public ActivityKeymapBinding binding;
    public static final int DEFAULT_INDEX = 0;

    /**
     * Datasource used for performing operations with keyboard mappings database.
     */
    public RemoteControlDatasource remoteControlDatasource;

    /**
     * Adapter used for recycler view containing key mappings.
     */
    public KeyAdapter keyAdapter;

    /**
     * Populates settings with key mapping data from database.
     */
    public final void reloadKeys(final boolean isCustomMappingEnabled) {
        // Reads the field once so the whole rebuild works on one adapter; a null field means
        // onCreate has not run yet and ends in the exception below.
        final KeyAdapter keyAdapter = this.keyAdapter;
        if (keyAdapter != null) {
            final Iterable<RemoteKey> keyIterable = keyAdapter.datasource.getRemoteKeys();
            // The items list is cleared and refilled while its lock is held, including during
            // every database query, so other code synchronizing on items never sees a partly
            // rebuilt list; the adapter is notified only after the lock is released.
            synchronized (keyAdapter.items) {
                keyAdapter.items.clear();
                final var list = keyAdapter.items;
                // The capacity is the key count when the iterable is a collection, otherwise 10.
                final var keySettings = new ArrayList<List<KeymapEntry>>(CollectionsKt.collectionSizeOrDefault(keyIterable, 10));
                Iterator<RemoteKey> keyIterator = keyIterable.iterator();

                List entries;
                while(keyIterator.hasNext()) {
                    final RemoteKey remoteKey = keyIterator.next();
                    RemoteControlDatasource datasource;
                    long keyId;
                    // The switch state picks the query variant for each key; the two branches
                    // differ only in the second KeyQueryFunction argument.
                    if (isCustomMappingEnabled) {
                        datasource = keyAdapter.datasource;
                        keyId = remoteKey.id;
                        // The returned value is used directly as that key's entry list, so each
                        // query has finished before the next key is read.
                        entries = (List)DatabaseExtensions.performBlocking(datasource.dao.database, true, false, new KeyQueryFunction(keyId, 8));
                    } else {
                        datasource = keyAdapter.datasource;
                        keyId = remoteKey.id;
                        entries = (List)DatabaseExtensions.performBlocking(datasource.dao.database, true, false, new KeyQueryFunction(keyId, 9));
                    }

                    keySettings.add(entries);
                }

                final ArrayList<KeymapEntry> flatEntries = new ArrayList<>();
                final Iterator<List<KeymapEntry>> settingsIterator = keySettings.iterator();

                // Flattens the per-key lists in key order; for example, key A with 2 entries and
                // key B with 1 entry give three entries: A1, A2, B1.
                while(settingsIterator.hasNext()) {
                    final List<KeymapEntry> keyEntries = settingsIterator.next();
                    CollectionsKt.addAll(flatEntries, keyEntries);
                }

                final ArrayList<KeyEntry> mappedEntries = new ArrayList<>();
                final Iterator<KeymapEntry> entryIterator = flatEntries.iterator();

                while(entryIterator.hasNext()) {
                    final KeymapEntry entry = entryIterator.next();
                    // Entries that toKeyEntry maps to null are dropped, so the displayed count can
                    // be lower than the number of rows read.
                    final KeyEntry keyEntry = KeyAdapter.toKeyEntry(entry);
                    if (keyEntry != null) {
                        mappedEntries.add(keyEntry);
                    }
                }

                list.addAll(mappedEntries);
            }

            // A full refresh is signalled because the list was replaced wholesale rather than
            // edited item by item.
            keyAdapter.notifyDataSetChanged();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("keyAdapter");
            throw null;
        }
    }

    /**
     * Creates view from xml file, sets up the recycler view with key mappings, the switch
     * and the button listeners.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Injection runs before super.onCreate; remoteControlDatasource is read further down and
        // must be non-null by then, or an exception is thrown.
        ActivityInitializer.inject(this);
        super.onCreate(savedInstanceState);
        final ViewDataBinding contentBinding = DataBindingUtil.setContentView(this, com.omnotv.app.omno.globe.R.layout.activity_keymap);
        Intrinsics.checkNotNullExpressionValue(contentBinding, "setContentView(...)");
        this.binding = (ActivityKeymapBinding)contentBinding;
        this.setTitle(com.omnotv.app.omno.globe.R.string.keymap_activity_title);
        final ActivityKeymapBinding listBinding = this.binding;
        if (listBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // Orientation 1 is vertical, and the layout is not reversed.
        listBinding.keysList.setLayoutManager(new LinearLayoutManager(this, 1, false));
        final RemoteControlDatasource datasource = this.remoteControlDatasource;
        if (datasource == null) {
            Intrinsics.throwUninitializedPropertyAccessException("remoteControlDatasource");
            throw null;
        }

        // The adapter is kept in the field for reloadKeys and is also attached to the list.
        final KeyAdapter adapter = this.keyAdapter = new KeyAdapter(datasource);
        final ActivityKeymapBinding adapterBinding = this.binding;
        if (adapterBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        adapterBinding.keysList.setAdapter(adapter);

        final ActivityKeymapBinding lockSwitch = this.binding;
        if (lockSwitch == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        lockSwitch.mappingSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));

        final ActivityKeymapBinding addKeyButton = this.binding;
        if (addKeyButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        addKeyButton.addKeyButton.setOnClickListener(new ClickActionListener(this, 4));
    }

    /**
     * Updates keyboard mapping settings from the database.
     */
    @Override
    public final void onResume() {
        super.onResume();

        ActivityKeymapBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }

        // Reloading on every resume keeps the list matching the database and the switch whenever
        // the activity returns to the foreground.
        reloadKeys(binding.mappingSwitch.isChecked());
    }

}

/*
 * Builds and drives a submenu of aspect-ratio choices for the default player. A static EnumMap
 * ties each SurfaceMode to a menu item id. When the submenu is prepared, click listeners go on
 * every leaf item, recursing into nested submenus, and the item matching the aspect ratio stored
 * in settings is checked. A click sets the mode on the default player and launches an
 * AspectRatioTask on the hosting activity's lifecycle scope. It then re-runs the check walk from
 * the root submenu, so only the chosen leaf and the submenu items above it stay checked.
 * Dependencies come lazily from the global app component, which must be set before construction.
 */
package com.telvovia.stbemu.gui.menu;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.annotation.Keep;

import com.omnotv.app.omno.globe.R;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import unnamed.ActionProviderBase;
import unnamed.AppComponent;
import unnamed.AppComponentHolder;
import unnamed.AspectRatioCompanion;
import unnamed.AspectRatioTask;
import kotlin.collections.CollectionsKt;
import unnamed.CoroutineBuilders;
import unnamed.LifecycleScope;
import unnamed.LifecycleScopes;
import kotlin.jvm.internal.Intrinsics;
import unnamed.PlayerManager;
import unnamed.ScopedActivity;
import unnamed.SettingsRepository;
import unnamed.SharedDispatcher;
import unnamed.SurfaceMode;

@Keep
public final class AspectRatioActionProvider extends ActionProviderBase {
    /**
     * Item ids here must equal the ids in the menu resource. setCallback finds a mode only by
     * matching an item's id against these values, so an item whose id is absent gets no click
     * listener.
     */
    private static final Map<SurfaceMode, Integer> aspectRatios;
    public static final AspectRatioCompanion Companion = new AspectRatioCompanion();

    /**
     * Lazy handles resolved through the app component in the constructor. The public setters can
     * replace them, and the getters throw if they have been set to null.
     */
    public Lazy playerManager;
    public Lazy settingsRepository;

    static {
        // EnumMap iterates in SurfaceMode declaration order, which decides which mode wins in
        // setCallback if two modes ever share an id.
        EnumMap enumMap = new EnumMap(SurfaceMode.class);
        aspectRatios = enumMap;
        enumMap.put(SurfaceMode.SURFACE_1_1, R.id.aspect_ratio_1_1);
        enumMap.put(SurfaceMode.SURFACE_2_1, R.id.aspect_ratio_2_1);
        enumMap.put(SurfaceMode.SURFACE_3_2, R.id.aspect_ratio_3_2);
        enumMap.put(SurfaceMode.SURFACE_4_3, R.id.aspect_ratio_4_3);
        enumMap.put(SurfaceMode.SURFACE_5_4, R.id.aspect_ratio_5_4);
        enumMap.put(SurfaceMode.SURFACE_11_8, R.id.aspect_ratio_11_8);
        enumMap.put(SurfaceMode.SURFACE_14_9, R.id.aspect_ratio_14_9);
        enumMap.put(SurfaceMode.SURFACE_14_10, R.id.aspect_ratio_14_10);
        enumMap.put(SurfaceMode.SURFACE_16_9, R.id.aspect_ratio_16_9);
        enumMap.put(SurfaceMode.SURFACE_16_10, R.id.aspect_ratio_16_10);
        enumMap.put(SurfaceMode.SURFACE_21_9, R.id.aspect_ratio_21_9);
        enumMap.put(SurfaceMode.SURFACE_235_100, R.id.aspect_ratio_235_100);
        enumMap.put(SurfaceMode.SURFACE_239_100, R.id.aspect_ratio_239_100);
        enumMap.put(SurfaceMode.SURFACE_276_100, R.id.aspect_ratio_276_100);
        enumMap.put(SurfaceMode.SURFACE_2414_1000, R.id.aspect_ratio_2414_1000);
        enumMap.put(SurfaceMode.SURFACE_AUTO, R.id.aspect_ratio_auto);
        enumMap.put(SurfaceMode.SURFACE_FILL, R.id.aspect_ratio_fill);
        enumMap.put(SurfaceMode.SURFACE_FIT_HORIZONTAL, R.id.aspect_ratio_fit_horizontal);
        enumMap.put(SurfaceMode.SURFACE_FIT_VERTICAL, R.id.aspect_ratio_fit_vertical);
    }

    public AspectRatioActionProvider(Context context) {
        super(context);
        // The app component is a global that must be initialised first. Otherwise construction
        // throws UninitializedPropertyAccessException, and the following throw is never reached.
        final AppComponent component = AppComponentHolder.appComponent;
        if (component == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appComponent");
            throw null;
        }
        // DoubleCheck.lazy resolves the provider at most once, on the first get(), so the
        // repository and player manager are not created until a menu is actually used.
        this.settingsRepository = DoubleCheck.lazy(component.settingsRepositoryProvider);
        this.playerManager = DoubleCheck.lazy(component.playerManagerProvider);
    }

    // Checks only the item with the given id, recursing into submenus
    private final boolean updateCheckedState(final Menu menu, final int itemId) {
        // Returns whether the id was found at this level or below. A submenu item is made
        // checkable and checked only when its subtree holds the id, so the path to the selection
        // shows checked. Example: an id two submenus deep makes the inner call return true, which
        // checks the outer submenu item and returns true up to the root. An id such as -1 that
        // matches nothing leaves every item unchecked.
        boolean checked = false;
        int index = 0;
        for (int size = menu.size(); index < size; index++) {
            MenuItem item = menu.getItem(index);
            if (item.hasSubMenu()) {
                final SubMenu subMenu = item.getSubMenu();
                if (subMenu == null) {
                    // A menu item that reports a submenu but returns null is treated as a
                    // malformed menu rather than skipped.
                    throw new IllegalStateException("Submenu not set for " + item);
                }
                final boolean found = updateCheckedState(subMenu, itemId);
                item.setCheckable(found);
                item.setChecked(found);
                checked |= found;
            } else if (item.getItemId() == itemId) {
                checked = true;
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
        }
        return checked;
    }

    /**
     * The root menu is carried down unchanged. Each click handler can then re-check
     * the whole tree, not just the level the item sits in. levelMenu is the level being
     * walked.
     */
    private final void setCallbacks(final Menu rootMenu, final Menu levelMenu) {
        int i = 0;
        for (int size = levelMenu.size(); i < size; i++) {
            MenuItem item = levelMenu.getItem(i);
            if (item.hasSubMenu()) {
                final SubMenu subMenu = item.getSubMenu();
                if (subMenu == null) {
                    throw new IllegalStateException("Submenu not set for " + item);
                }
                setCallbacks(rootMenu, subMenu);
            } else {
                // Only leaf items receive listeners; items that just open a nested submenu get
                // none.
                setCallback(rootMenu, item);
            }
        }
    }

    private final void setCallback(final Menu menu, MenuItem menuItem) {
        // Every leaf becomes checkable, even one whose id has no mode and so gets no listener.
        menuItem.setCheckable(true);
        final int itemId = menuItem.getItemId();
        // Reverse lookup from item id to mode, done by scanning the map because it is keyed by
        // mode.
        final ArrayList<Map.Entry<SurfaceMode, Integer>> entries = new ArrayList<>();
        for (final Map.Entry<SurfaceMode, Integer> entry : AspectRatioActionProvider.aspectRatios.entrySet()) {
            if (entry.getValue().intValue() == itemId) {
                entries.add(entry);
            }
        }
        // collectionSizeOrDefault returns the size of a Collection, so the list is sized exactly
        // to the matches.
        final ArrayList<SurfaceMode> modes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));
        for (final Map.Entry<SurfaceMode, Integer> entry : entries) {
            modes.add(entry.getKey());
        }
        // Each iteration replaces the previous listener, so with several matches the last mode in
        // enum order wins. With no match, no listener is set.
        for (final SurfaceMode mode : modes) {
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem it) {
                    ((PlayerManager) AspectRatioActionProvider.this.getPlayerManager().get()).getDefaultPlayer().setAspectRatio(mode);
                    // Walk the context wrappers until the owner of a coroutine scope is found
                    Context context = AspectRatioActionProvider.this.getContext();
                    // The scope is looked up on every click, starting from the provider's context.
                    LifecycleScope scope = null;
                    while (true) {
                        if (context instanceof ScopedActivity) {
                            scope = LifecycleScopes.of((ScopedActivity) context);
                            break;
                        }
                        // The walk stops at the first context that is not a ContextWrapper. If no
                        // ScopedActivity was met, the click throws below, after the player's
                        // aspect ratio has already been changed.
                        if (!(context instanceof ContextWrapper)) {
                            break;
                        }
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                    if (scope == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    // Hands this provider and the chosen mode to AspectRatioTask on
                    // SharedDispatcher; the click returns without waiting for it.
                    CoroutineBuilders.launch(scope, SharedDispatcher.INSTANCE, new AspectRatioTask(AspectRatioActionProvider.this, mode, null), 2);
                    // Uses the root menu captured by setCallbacks, so checks in sibling submenus
                    // are cleared too, not only those at the clicked item's level.
                    updateCheckedState(menu, it.getItemId());
                    // Returning true consumes the click so no further handling runs.
                    return true;
                }
            });
        }
    }

    public final Lazy getPlayerManager() {
        Lazy playerManager = this.playerManager;
        if (playerManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("playerManager");
            throw null;
        }
        return playerManager;
    }

    public final Lazy getSettingsRepository() {
        Lazy settingsRepository = this.settingsRepository;
        if (settingsRepository == null) {
            Intrinsics.throwUninitializedPropertyAccessException("settingsRepository");
            throw null;
        }
        return settingsRepository;
    }

    @Override
    public View onCreateActionView() {
        // A plain empty view; all of this provider's content lives in its submenu.
        return new View(this.getContext());
    }

    @Override
    public void onPrepareSubMenu(final SubMenu subMenu) {
        // Runs on every prepare. A MenuItem holds one click listener, so re-attaching replaces the
        // earlier listeners instead of stacking them.
        setCallbacks(subMenu, subMenu);
        final SurfaceMode aspectRatio = ((SettingsRepository) this.getSettingsRepository().get()).settings.aspectRatio;
        final Integer itemId = AspectRatioActionProvider.aspectRatios.get(aspectRatio);
        // A stored ratio with no map entry falls back to -1, which leaves every item unchecked.
        this.updateCheckedState(subMenu, itemId != null ? itemId.intValue() : -1);
    }

    @Override
    public boolean hasSubMenu() {
        // Returning true makes the framework call onPrepareSubMenu before showing the submenu.
        return true;
    }

    public final void setPlayerManager(final Lazy playerManager) {
        this.playerManager = playerManager;
    }

    public final void setSettingsRepository(final Lazy settingsRepository) {
        this.settingsRepository = settingsRepository;
    }
}

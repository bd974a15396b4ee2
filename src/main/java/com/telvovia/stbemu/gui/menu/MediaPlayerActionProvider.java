/*
 * Builds a submenu listing every player registered in PlayerManager.players, checking the one in
 * use and tagging the profile's default. Selecting an entry launches a ChangePlayerTask for that
 * player class on the player manager's scope. It then asks the GUI manager to update. The submenu
 * is rebuilt on each prepare, and the player manager, config and GUI manager come lazily from the
 * global app component.
 */
package com.telvovia.stbemu.gui.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.annotation.Keep;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ActionProviderBase;
import unnamed.AppComponent;
import unnamed.AppComponentHolder;
import unnamed.ChangePlayerTask;
import unnamed.Config;
import unnamed.CoroutineBuilders;
import unnamed.GuiManager;
import unnamed.MediaPlayerCompanion;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Player;
import unnamed.PlayerEntry;
import unnamed.PlayerInfo;
import unnamed.PlayerManager;
import unnamed.Profile;

@Keep
public final class MediaPlayerActionProvider extends ActionProviderBase {
    /**
     * Group id for the items. The counter starts at 1, so the first player gets id 100002, the
     * second 100003, and so on.
     */
    private static final int MENU_VIDEO_MODULE = 100001;
    public static final MediaPlayerCompanion Companion = new MediaPlayerCompanion();

    public Lazy config;
    public Lazy guiManager;
    public Lazy mediaPlayerHelper;

    public MediaPlayerActionProvider(Context context) {
        super(context);
        final AppComponent component = AppComponentHolder.appComponent;
        if (component == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appComponent");
            throw null;
        }
        this.mediaPlayerHelper = DoubleCheck.lazy(component.playerManagerProvider);
        this.config = DoubleCheck.lazy(component.configProvider);
        this.guiManager = DoubleCheck.lazy(component.guiManagerProvider);
    }

    /**
     * Launches the switch on the player manager's own scope and requests a GUI update right away,
     * without waiting for the task. Returning false leaves the click unconsumed, so the
     * framework's normal handling continues.
     */
    private final boolean changeMediaPlayerFromMenu(final Class<? extends Player> clazz) {
        final PlayerManager playerManager = (PlayerManager) this.getMediaPlayerHelper().get();
        CoroutineBuilders.launch(playerManager.getScope(), null, new ChangePlayerTask(playerManager, clazz, null), 3);
        ((GuiManager) this.getGuiManager().get()).update(true);
        return false;
    }

    /**
     * The entry is cast to PlayerInfo to read its player class; an entry of another type would
     * throw ClassCastException.
     */
    private static final boolean onPrepareSubMenu$lambda$0$0(MediaPlayerActionProvider provider, PlayerEntry playerEntry, MenuItem it) {
        return provider.changeMediaPlayerFromMenu(((PlayerInfo) playerEntry).playerClass);
    }

    public final Lazy getConfig() {
        Lazy config = this.config;
        if (config == null) {
            Intrinsics.throwUninitializedPropertyAccessException("config");
            throw null;
        }
        return config;
    }

    public final Lazy getGuiManager() {
        Lazy guiManager = this.guiManager;
        if (guiManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("guiManager");
            throw null;
        }
        return guiManager;
    }

    public final Lazy getMediaPlayerHelper() {
        Lazy mediaPlayerHelper = this.mediaPlayerHelper;
        if (mediaPlayerHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mediaPlayerHelper");
            throw null;
        }
        return mediaPlayerHelper;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public View onCreateActionView() {
        return new View(this.getContext());
    }

    @Override
    public void onPrepareSubMenu(final SubMenu subMenu) {
        subMenu.clear();
        // currentPlayerName is dereferenced below, so it must be non-null whenever the menu is
        // prepared.
        final String currentPlayer = ((PlayerManager) this.getMediaPlayerHelper().get()).currentPlayerName;
        final Profile profile = ((Config) this.getConfig().get()).profile;
        // With no profile, profilePlayer is null, and no title gets the default tag because
        // name.equals(null) is false.
        final String profilePlayer = profile != null ? profile.getDefaultPlayerName() : null;
        // Only used as a running counter for item ids.
        final AtomicInteger mMenuId = new AtomicInteger(1);
        // Items appear in the iteration order of PlayerManager.players.
        for (final Object o : PlayerManager.players.entrySet()) {
            final Map.Entry entry = (Map.Entry) o;
            final String name = (String) entry.getKey();
            final PlayerEntry playerEntry = (PlayerEntry) entry.getValue();
            final MenuItem add = subMenu.add(MediaPlayerActionProvider.MENU_VIDEO_MODULE, mMenuId.get() + MediaPlayerActionProvider.MENU_VIDEO_MODULE, 0, ((PlayerInfo) playerEntry).title);
            if (name.equals(profilePlayer)) {
                // The tag is appended to the displayed title only; matching still uses the map
                // key.
                add.setTitle(add.getTitle() + " [PROFILE DEFAULT]");
            }
            // Checks the player whose registry key equals the current player name; with exclusive
            // checking only one item stays checked.
            if (currentPlayer.equals(name)) {
                add.setChecked(true);
            }
            add.setOnMenuItemClickListener(item -> onPrepareSubMenu$lambda$0$0(this, playerEntry, item));
            mMenuId.incrementAndGet();
        }
        // Marks the whole group checkable and exclusive so it renders as a single-choice list.
        subMenu.setGroupCheckable(MediaPlayerActionProvider.MENU_VIDEO_MODULE, true, true);
    }

    public final void setConfig(final Lazy config) {
        this.config = config;
    }

    public final void setGuiManager(final Lazy guiManager) {
        this.guiManager = guiManager;
    }

    public final void setMediaPlayerHelper(final Lazy mediaPlayerHelper) {
        this.mediaPlayerHelper = mediaPlayerHelper;
    }
}

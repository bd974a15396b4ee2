/*
 * Rebuilds an audio-track submenu from the default player's current track list each time it is
 * prepared. Each track becomes one item, labelled through TrackLabels and checked when the track
 * is marked selected. Clicking an item asks the player to select that track as a user choice. All
 * items share one exclusive checkable group.
 */
package com.telvovia.stbemu.gui.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.annotation.Keep;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import java.util.List;

import unnamed.ActionProviderBase;
import unnamed.AppComponent;
import unnamed.AppComponentHolder;
import unnamed.AudioLanguageCompanion;
import unnamed.AudioTrackInfo;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Player;
import unnamed.PlayerManager;
import unnamed.TrackLabels;
import unnamed.TrackSelectReason;
import unnamed.TrackType;

@Keep
public final class AudioLanguageActionProvider extends ActionProviderBase {
    /**
     * Group id for the items. Item ids are this plus the track index, so track 0 gets 100003 and
     * track 2 gets 100005.
     */
    private static final int MENU_AUDIO_LANG = 100003;
    public static final AudioLanguageCompanion Companion = new AudioLanguageCompanion();

    public Lazy mediaPlayerHelper;

    /**
     * Selects by the track's own trackId, not by its menu position, and returns true to consume
     * the click.
     */
    private static final boolean onPrepareSubMenu$lambda$0(Player player, AudioTrackInfo track, MenuItem it) {
        player.selectTrackForType(TrackType.AUDIO, track.trackId, TrackSelectReason.USER);
        return true;
    }

    public AudioLanguageActionProvider(Context context) {
        super(context);
        // The app component must already be set, or construction throws.
        final AppComponent component = AppComponentHolder.appComponent;
        if (component == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appComponent");
            throw null;
        }
        this.mediaPlayerHelper = DoubleCheck.lazy(component.playerManagerProvider);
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
        return new View(getContext());
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Clearing first drops items from the previous opening, so the menu reflects the tracks
        // now reported. An empty track list leaves the submenu empty.
        subMenu.clear();
        final Player player = ((PlayerManager) getMediaPlayerHelper().get()).getDefaultPlayer();
        final List<AudioTrackInfo> audioPIDs = player.getAudioPIDs();
        final Context context = getContext();
        final int size = audioPIDs.size();
        for (int i = 0; i < size; ++i) {
            final AudioTrackInfo audioTrackInfo = audioPIDs.get(i);
            final MenuItem add = subMenu.add(AudioLanguageActionProvider.MENU_AUDIO_LANG, i + AudioLanguageActionProvider.MENU_AUDIO_LANG, 0, TrackLabels.getLabel(context, audioTrackInfo));
            add.setChecked(audioTrackInfo.selected);
            // The lambda captures this iteration's player and track, so each item selects its own
            // track.
            add.setOnMenuItemClickListener(item -> onPrepareSubMenu$lambda$0(player, audioTrackInfo, item));
        }
        // Exclusive checking makes the group behave as a radio list with at most one track shown
        // checked.
        subMenu.setGroupCheckable(AudioLanguageActionProvider.MENU_AUDIO_LANG, true, true);
    }

    public final void setMediaPlayerHelper(Lazy mediaPlayerHelper) {
        this.mediaPlayerHelper = mediaPlayerHelper;
    }
}

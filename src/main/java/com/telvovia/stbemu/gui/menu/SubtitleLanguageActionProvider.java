/*
 * Rebuilds a subtitle-track submenu from the default player's current subtitle list on every
 * prepare. Each track becomes one item, labelled through TrackLabels and checked when the track is
 * marked selected. Items are enabled only for tracks reported as supported. Clicking an item asks
 * the player to select that subtitle track as a user choice.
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
import kotlin.jvm.internal.Intrinsics;
import unnamed.Player;
import unnamed.PlayerManager;
import unnamed.SubtitleLanguageCompanion;
import unnamed.SubtitleTrackInfo;
import unnamed.TrackLabels;
import unnamed.TrackSelectReason;
import unnamed.TrackSupport;
import unnamed.TrackType;

@Keep
public final class SubtitleLanguageActionProvider extends ActionProviderBase {
    /**
     * Group id for the items. Item ids are this plus the track index, so track 0 gets 100003 and
     * track 1 gets 100004.
     */
    private static final int MENU_SUBTITLES = 100003;
    public static final SubtitleLanguageCompanion Companion = new SubtitleLanguageCompanion();

    public Lazy mediaPlayerHelper;

    /**
     * Selects by the track's own trackId and returns true to consume the click.
     */
    private static final boolean onPrepareSubMenu$lambda$0(Player player, SubtitleTrackInfo track, MenuItem it) {
        player.selectTrackForType(TrackType.SUBTITLES, track.trackId, TrackSelectReason.USER);
        return true;
    }

    public SubtitleLanguageActionProvider(Context context) {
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
        // Clearing first removes the previous list, so the items match the tracks the player
        // reports now. An empty list leaves the submenu empty.
        subMenu.clear();
        final Player player = ((PlayerManager) getMediaPlayerHelper().get()).getDefaultPlayer();
        final List<SubtitleTrackInfo> subtitlePIDs = player.getSubtitlePIDs();
        final int size = subtitlePIDs.size();
        for (int i = 0; i < size; i++) {
            final SubtitleTrackInfo track = subtitlePIDs.get(i);
            final Context context = getContext();
            final MenuItem add = subMenu.add(SubtitleLanguageActionProvider.MENU_SUBTITLES, i + SubtitleLanguageActionProvider.MENU_SUBTITLES, 0, TrackLabels.getLabel(context, track));
            // Tracks not marked SUPPORTED are still listed and can still show as checked, but they
            // are disabled and cannot be clicked.
            add.setEnabled(track.support == TrackSupport.SUPPORTED);
            add.setChecked(track.selected);
            add.setOnMenuItemClickListener(item -> onPrepareSubMenu$lambda$0(player, track, item));
        }
        // Exclusive checking renders the group as a single-choice list.
        subMenu.setGroupCheckable(SubtitleLanguageActionProvider.MENU_SUBTITLES, true, true);
    }

    public final void setMediaPlayerHelper(Lazy mediaPlayerHelper) {
        this.mediaPlayerHelper = mediaPlayerHelper;
    }
}

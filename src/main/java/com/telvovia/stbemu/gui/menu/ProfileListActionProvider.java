/*
 * Fills a submenu with every stored profile and checks the current one. A click launches a
 * coroutine in the GUI manager's scope that stores the picked profile as current and then opens
 * its portal URL. All collaborators come from the app component through DoubleCheck lazies, so
 * each is created on first use. changeProfileFromMenu is a suspending function written out by hand
 * as a state machine over ChangeProfileContinuation.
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

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import unnamed.ActionProviderBase;
import unnamed.AppComponent;
import unnamed.AppComponentHolder;
import unnamed.Config;
import unnamed.CoroutineBuilders;
import unnamed.DbUtils;
import unnamed.GuiManager;
import unnamed.PortalManager;
import unnamed.Profile;
import unnamed.ProfileSelection;
import unnamed.ProfileStore;
import unnamed.SettingsRepository;

/**
 * Menu provider that lists the profiles and makes the one the user clicks current; the portal is
 * then loaded again with it.
 */
@Keep
public final class ProfileListActionProvider extends ActionProviderBase {
    /**
     * Used both as the group id of the profile items and as the base of their item ids; for
     * example, the profile at index 2 gets id 100102.
     */
    private static final int MENU_PROFILES = 100100;

    public Lazy config;
    public Lazy guiManager;
    public Lazy portalManager;
    public Lazy profileRepository;
    public Lazy settingsRepository;

    public ProfileListActionProvider(Context context) {
        super(context);
        final AppComponent component = AppComponentHolder.appComponent;
        this.config = DoubleCheck.lazy(component.configProvider);
        this.guiManager = DoubleCheck.lazy(component.guiManagerProvider);
        this.portalManager = DoubleCheck.lazy(component.portalManagerProvider);
        this.profileRepository = DoubleCheck.lazy(component.profileRepositoryProvider);
        this.settingsRepository = DoubleCheck.lazy(component.settingsRepositoryProvider);
    }

    /**
     * Suspends while the profile is stored as the current one off the main thread, then reloads the
     * portal. ChangeProfileContinuation resumes it with a null profile: the sign bit of its label
     * tells a resumption from a new call.
     */
    public final Object changeProfileFromMenu(final Profile profile, final Continuation<? super Unit> completion) {
        final ChangeProfileContinuation frame;
        if (completion instanceof ChangeProfileContinuation
                && (((ChangeProfileContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            frame = (ChangeProfileContinuation) completion;
            // Clearing the sign bit leaves the saved state, so a frame resumed with label
            // MIN_VALUE + 1 continues at case 1.
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new ChangeProfileContinuation(this, completion);
        }
        switch (frame.label) {
            case 0:
                ResultKt.throwOnFailure(frame.result);
                // The profile is kept in the frame because the profile argument is null on
                // resumption and only L$0 still holds it.
                frame.L$0 = profile;
                // Set before the suspending call so that the resumption lands in case 1.
                frame.label = 1;
                final SettingsRepository repository = (SettingsRepository) this.settingsRepository.get();
                final Object stored = BuildersKt.withContext(Dispatchers.getIO(), (scope, continuation) -> {
                    // The in-memory setting changes before the database transaction runs, and both
                    // happen on the IO dispatcher.
                    repository.settings.currentProfileId = profile.getId();
                    return DbUtils.runInTransaction(repository.dao.database, false, true, new ProfileSelection(profile.getId(), 10));
                }, frame);
                // If withContext suspended, the marker is returned to the launching coroutine;
                // otherwise the IO work has already finished and the code falls through to the
                // portal load.
                if (stored == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return stored;
                }
                break;
            case 1:
                // A failure in the IO block arrives here as the frame's result and is rethrown, so
                // the portal is not reopened.
                ResultKt.throwOnFailure(frame.result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        final Profile current = (Profile) frame.L$0;
        ((PortalManager) this.portalManager.get()).openPortal(current.getPortalUrl());
        return Unit.INSTANCE;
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
    public void onPrepareSubMenu(final SubMenu subMenu) {
        // The submenu is rebuilt from scratch each time it opens, so added, removed or renamed
        // profiles show up without stale items.
        subMenu.clear();
        final Profile current = ((Config) this.config.get()).profile;
        final List<?> profiles = ((ProfileStore) this.profileRepository.get()).getAllProfiles();
        for (int i = 0; i < profiles.size(); i++) {
            final Profile profile = (Profile) profiles.get(i);
            final MenuItem add = subMenu.add(MENU_PROFILES, MENU_PROFILES + i, 0, profile.getName());
            // With no current profile, nothing is checked; profiles are matched by id, not by
            // object.
            add.setChecked(current != null && current.getId() == profile.getId());
            add.setOnMenuItemClickListener(item -> {
                CoroutineBuilders.launch(((GuiManager) this.guiManager.get()).getScope(), null,
                        (scope, continuation) -> changeProfileFromMenu(profile, continuation), 3);
                return true;
            });
        }
        // Exclusive checking makes the group behave as a single choice.
        subMenu.setGroupCheckable(MENU_PROFILES, true, true);
    }
}

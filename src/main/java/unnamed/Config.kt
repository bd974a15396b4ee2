/*
 * Keeps the current profile in memory with the objects derived from it. prepare makes sure at
 * least one profile exists and that the saved current id names one, then calls reload. reload
 * reads that profile, builds its KeyMapper and sets or clears the player's UDP proxy. Both methods
 * read all profiles from the store each time, and reload needs AppComponentHolder to be set.
 */
package unnamed

import android.content.Context

typealias ProfileState = Config
typealias ProfileStateProvider = Config
typealias ProfileStateProviderImpl = Config
typealias IProfileStateProvider = Config

/** The current profile and what follows from it; prepare and reload block, so run them off the main thread. */
class Config(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val store: ProfileStore,
) {
    @JvmField var profile: Profile? = null
    @JvmField var keyMapper: KeyMapper? = null

    /**
     * The cast is unchecked, so an element of the wrong type fails only when it is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun profiles() = store.getAllProfiles() as List<Profile>

    /** Makes the default profile on the first start, points currentProfileId at a stored profile and loads it. */
    fun prepare() {
        var profiles = profiles()
        if (profiles.isEmpty()) {
            // The list is read again after the insert, so the new profile's assigned id is known.
            store.insertProfile(createDefaultProfile(context))
            profiles = profiles()
        }
        val settings = settingsRepository.settings
        // Example: with a saved id of 7 and stored ids 1 and 2, the current id becomes 1, the
        // first profile in the store's order, and it is saved at once.
        if (profiles.none { it.id == settings.currentProfileId }) {
            settings.currentProfileId = profiles[0].id
            settingsRepository.save()
        }
        reload()
    }

    /** Loads the current profile and its key mapper. */
    fun reload() {
        // With no matching profile, profile, keyMapper and the proxy are all left null.
        val current = profiles().find { it.id == settingsRepository.settings.currentProfileId }
        profile = current
        keyMapper = current?.let { KeyMapper(it) }
        // The players rewrite udp/rtp URLs through the profile's UDP proxy, when it has one.
        (AppComponentHolder.appComponent.playerConfigProvider.get() as PlayerConfigImpl).proxyState =
            current?.udpProxyUrl?.takeIf { it.isNotEmpty() }?.let { ProxyState(true, it) }
    }
}

/** Which key a full-screen player's back press stands for, from the profile. */
class KeyMapper(private val profile: Profile) {
    /**
     * A null keyMapEnabled counts as off.
     */
    fun isEnabled() = profile.keyMapEnabled == true
    fun mapsToBack() = profile.playerBackKey == "back"
    fun mapsToExit() = profile.playerBackKey == "exit"
    fun mapsToOk() = profile.playerBackKey == "ok"
}

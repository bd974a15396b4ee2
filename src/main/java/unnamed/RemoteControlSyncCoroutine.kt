/*
 * Rebuilds the owner's in-memory key mapping from the remote-control database. The devices map is
 * first refilled with one empty RemoteKeyBindings per stored remote, keyed by name. Each queried
 * mapping row is then placed in the bindings of the remote whose id matches. Slot 0 holds the
 * key-down action, slot 2 the long-press action, and slot 1 a plain action kept aside when a long
 * press exists.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

class RemoteControlSyncCoroutine(private val owner: RemoteControlManager) {

    suspend operator fun invoke(scope: CoroutineScope) {

        val repositoryW = owner.remoteControlRepository

        val remoteConfigs = repositoryW.getRemotes()

        // Clearing first drops bindings of remotes no longer stored; two remotes with one name
        // share a single entry, the later put winning.
        owner.mapping.devices.clear()
        for (element in remoteConfigs) {
            val remoteId = element.name
            val remote = RemoteKeyBindings()

            owner.mapping.devices.put(remoteId, remote)
        }

        val actionMappings = DbQueries.runQuery(
            owner.remoteControlRepository.dao.database,
            true,
            false,
            QueryLambda(9)
        ) as List<KeyMappingEntity>

        for (actionMapping in actionMappings) {
            for (remoteConfig in remoteConfigs) {
                if (remoteConfig.id == actionMapping.remoteId) {
                    // A missing entry, or an action that ActionUtils cannot convert, skips this
                    // remote and tries the next one.
                    val bindings = owner.mapping.devices[remoteConfig.name] ?: continue
                    val keyCode = actionMapping.keyCode
                    val keyAction = ActionUtils.toKeyAction(actionMapping.action) ?: continue
                    // Row order matters: if a long press for key 5 came first, a later plain press
                    // lands in slot 1 and slot 0 is set to IGNORE_KEY_ACTION.
                    if (!actionMapping.longPress) {
                        if (bindings.hasAction(2, keyCode)) {
                            bindings.setAction(1, keyCode, keyAction)
                            bindings.setAction(0, keyCode, SpecialKeyAction.IGNORE_KEY_ACTION)
                        } else {
                            bindings.setAction(0, keyCode, keyAction)
                        }
                        // The break stops at the first remote whose id matches.
                        break
                    }
                    bindings.setAction(2, keyCode, keyAction)
                    if (bindings.hasAction(0, keyCode)) {
                        // Move the existing key-down action to slot 1
                        val downAction =
                            bindings.tables[0]?.actions?.get(keyCode)
                        if (downAction != null) {
                            bindings.setAction(1, keyCode, downAction)
                        } else {
                            Timber.i("Action not found in on-key-down")
                        }
                    }
                    bindings.setAction(0, keyCode, SpecialKeyAction.IGNORE_KEY_ACTION)
                    break
                }
            }
        }
    }
}

/*
 * Keeps each remote's key bindings in three lazily created tables indexed by slot, and every
 * remote's bindings by name in a concurrent map.
 */
package unnamed

/** One table of a remote's bindings: key code to action. */
class KeyActionTable {
  @JvmField val actions = HashMap<Int, KeyAction>()
}

/**
 * A remote's key bindings in three slots: 0 on key down, 1 on key up (the short press of a key
 * that has a long-press action), 2 on long press.
 */
class RemoteKeyBindings {
  @JvmField val tables = arrayOfNulls<KeyActionTable>(3)

  /**
   * A slot outside 0..2 throws here, whereas getAction returns null for it.
   */
  fun hasAction(slot: Int, keyCode: Int) = tables[slot]?.actions?.containsKey(keyCode) == true

  /**
   * Creates the slot's table on first use; a second action for the same key replaces the first.
   */
  fun setAction(slot: Int, keyCode: Int, action: KeyAction) {
    (tables[slot] ?: KeyActionTable().also { tables[slot] = it }).actions[keyCode] = action
  }

  fun getAction(slot: Int, keyCode: Int): KeyAction? = tables.getOrNull(slot)?.actions?.get(keyCode)
}

/** Every remote's bindings by remote name. */
class RemoteMapping {
  @JvmField val devices: MutableMap<String, RemoteKeyBindings> = java.util.concurrent.ConcurrentHashMap()
}

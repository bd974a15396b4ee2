/*
 * Gives states a no-argument constructor and one that takes a parent.
 */
package unnamed;

/** Base of a state that may be derived from a parent state (ListState shares its parent's lists). */
public class StateBase {
    public StateBase() {
    }

    public StateBase(StateBase parent) {
    }
}

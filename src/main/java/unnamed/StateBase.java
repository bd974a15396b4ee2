package unnamed;

/** Base of a state that may be derived from a parent state (ListState shares its parent's lists). */
public class StateBase {
    public final StateBase parent;

    public StateBase() {
        this.parent = null;
    }

    public StateBase(StateBase parent) {
        this.parent = parent;
    }
}

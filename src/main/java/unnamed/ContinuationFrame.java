package unnamed;

import kotlin.coroutines.Continuation;

/** The same frame as ContinuationBase under the name ChangeProfileContinuation uses. */
public abstract class ContinuationFrame extends ContinuationBase {
    public ContinuationFrame(Continuation<Object> completion) {
        super(completion);
    }
}

/*
 * Holds the suspended state of ProfileListActionProvider.changeProfileFromMenu between
 * resumptions: label tracks the resume point, L$0 a saved local and result the value resumed with.
 * On resumption it stores the result and re-enters that method with itself as the continuation.
 */
package com.telvovia.stbemu.gui.menu;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ChangeProfileContinuation extends ContinuationImpl {
    Object L$0;
    int label;
    Object result;
    final ProfileListActionProvider provider;

    public ChangeProfileContinuation(final ProfileListActionProvider provider, final Continuation continuation) {
        super(continuation);
        this.provider = provider;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // Setting the sign bit tells the re-entered method this is a resumption of an existing
        // continuation rather than a fresh call.
        this.label |= Integer.MIN_VALUE;
        return this.provider.changeProfileFromMenu(null, this);
    }
}

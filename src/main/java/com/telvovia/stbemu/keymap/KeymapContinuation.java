/*
 * Holds the suspended state of NewKeymapActivity.saveEntry: the label, the last result and the
 * values saved in I$0, L$0 and L$1. invokeSuspend stores the result, sets the sign bit of label
 * and re-enters saveEntry with this same object.
 */
package com.telvovia.stbemu.keymap;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class KeymapContinuation extends ContinuationImpl {
    int label;
    Object result;
    int I$0;
    Object L$0;
    Object L$1;
    final NewKeymapActivity this$0;

    public KeymapContinuation(NewKeymapActivity activity, Continuation completion) {
        super(completion);
        this.this$0 = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return NewKeymapActivity.saveEntry(this.this$0, 0, this);
    }
}

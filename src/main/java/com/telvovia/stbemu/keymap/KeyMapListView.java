/*
 * A RecyclerView subclass for the key mapping list that adds no behaviour of its own; its
 * constructor passes the context and attributes with a default style attribute of 0.
 */
package com.telvovia.stbemu.keymap;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class KeyMapListView extends RecyclerView {
    public KeyMapListView(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }
}

/*
 * Records one key press as a new key mapping. onKeyDown launches saveEntry in the activity's
 * lifecycleScope; saveEntry writes a remote, a key and a mapping through the injected
 * RemoteRepository on the IO dispatcher, then finishes the activity. saveEntry is a suspending
 * function written as a state machine over KeymapContinuation.
 */
package com.telvovia.stbemu.keymap;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import unnamed.ActionUtils;
import unnamed.ActivityInitializer;
import unnamed.BaseActivity;
import unnamed.KeymapEntry;
import unnamed.Remote;
import unnamed.RemoteKey;
import unnamed.RemoteRepository;

/**
 * Takes the next key press and stores it (saveEntry) as a key of the local remote, mapped to
 * itself, as the user's own (custom) mapping, then closes; the key screen lists it when it resumes.
 */
public final class NewKeymapActivity extends BaseActivity {
    public static final String LOCAL_REMOTE = "local";
    public RemoteRepository remoteControlDatasource;
    private boolean saving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injected first, so remoteControlDatasource is set before any key event can reach
        // saveEntry.
        ActivityInitializer.inject(this);
        super.onCreate(savedInstanceState);
        setTitle(com.omnotv.app.omno.globe.R.string.keymap_activity_title);
        TextView prompt = new TextView(this);
        prompt.setText(com.omnotv.app.omno.globe.R.string.press_key_to_map);
        setContentView(prompt);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press starts a save, and later presses are swallowed. Every key, back
        // included, returns true, so none of them reaches the default handling.
        if (!saving) {
            saving = true;
            final Function2<CoroutineScope, Continuation<? super Unit>, Object> block =
                    (scope, continuation) -> saveEntry(this, keyCode, continuation);
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE,
                    CoroutineStart.DEFAULT, block);
        }
        return true;
    }

    /** Stores the key on the IO dispatcher, then finishes; KeymapContinuation resumes it. */
    public static Object saveEntry(NewKeymapActivity activity, int keyCode, Continuation completion) {
        final KeymapContinuation continuation;
        if (completion instanceof KeymapContinuation
                && (((KeymapContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            continuation = (KeymapContinuation) completion;
            continuation.label -= Integer.MIN_VALUE;
        } else {
            continuation = new KeymapContinuation(activity, completion);
        }
        switch (continuation.label) {
            case 0: {
                // The key code and activity are kept in the frame for the resumption, where the
                // arguments may no longer hold them.
                continuation.I$0 = keyCode;
                continuation.L$0 = activity;
                continuation.label = 1;
                final RemoteRepository datasource = activity.remoteControlDatasource;
                final Function2<CoroutineScope, Continuation<? super Unit>, Object> store = (scope, c) -> {
                    final String name = ActionUtils.keyName(keyCode);
                    // The mapping refers to the ids that saveRemote and saveKey return, not to the
                    // 0 passed in here.
                    final long remoteId = datasource.saveRemote(new Remote(0L, LOCAL_REMOTE, null));
                    final long keyId = datasource.saveKey(new RemoteKey(0L, keyCode, name));
                    // The mapping maps the key code to itself under the key's own name.
                    datasource.saveMapping(new KeymapEntry(0L, remoteId, keyId, keyCode, name, false, true));
                    return Unit.INSTANCE;
                };
                final Object result = BuildersKt.withContext(Dispatchers.getIO(), store, continuation);
                // When the IO work suspends, the marker goes back to the launch;
                // KeymapContinuation later calls saveEntry again with the sign bit set in its
                // label.
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                break;
            }
            case 1:
                // On resumption the activity comes back from L$0, and a failure of the IO block is
                // rethrown, so finish is skipped.
                activity = (NewKeymapActivity) continuation.L$0;
                ResultKt.throwOnFailure(continuation.result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // Runs on the main thread, because lifecycleScope dispatches back there after withContext
        // returns.
        activity.finish();
        return Unit.INSTANCE;
    }
}

package com.telvovia.stbemu.gui.splashscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unnamed.BaseFragment;
import androidx.databinding.DataBindingUtil;
import unnamed.FragmentSplashScreenBinding;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ObservableRef;
import unnamed.SplashState;

/**
 * Splash screen fragment used to display the state of the app during start up.
 */
public final class SplashScreenFragment extends BaseFragment {

    /** Data binding of the splash screen layout */
    public FragmentSplashScreenBinding dataBinding;

    /**
     * Creates view and binds the state of the app with the view using data binding library.
     * @param inflater inflater of the fragment layout
     * @param container optional view to which this fragment will be linked
     * @param savedInstanceState previously saved state of the fragment
     */
    @Override
    public final View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // Fails fast if the framework passes a null inflater.
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        this.dataBinding = (FragmentSplashScreenBinding) DataBindingUtil.inflate(
            inflater,
            com.omnotv.app.omno.globe.R.layout.fragment_splash_screen_default,
            container,
            false
        );
        Intrinsics.checkNotNullExpressionValue(dataBinding, "inflate(...)");

        // The state is registered for observation before it is assigned, so its later property
        // changes reach this binding.
        SplashState state = new SplashState();
        state.text = "";
        this.dataBinding.updateStateRegistration(state);

        dataBinding.state = state;
        // The dirty flag is set under the binding's own lock before rebinding is requested.
        synchronized (dataBinding) {
            dataBinding.dirtyFlags |= 0x1L;
        }
        dataBinding.notifyPropertyChanged(5);
        dataBinding.requestRebind();

        if (this.dataBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dataBinding");
            throw null;
        }
        return this.dataBinding.mRoot;
    }

    /**
     * Unregisters the observers of the binding.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Set before the observers are released.
        this.destroyed = true;

        if (this.dataBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dataBinding");
            throw null;
        }
        // Null slots are skipped; each remaining observer is unregistered when the view goes away.
        for (ObservableRef observableRef : this.dataBinding.mLocalFieldObservers) {
            if (observableRef != null) {
                observableRef.unregister();
            }
        }
    }

    /**
     * Disables the splash state and notifies its observers.
     */
    public final void resetState() {
        // Throws if called before onCreateView has assigned the binding.
        if (this.dataBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dataBinding");
            throw null;
        }
        SplashState state = this.dataBinding.state;
        // The state is null until onCreateView has set it; then nothing is changed.
        if (state != null) {
            state.enabled = false;
            state.notifyPropertyChanged(13);
        }
    }

}

package com.telvovia.stbemu.prefs.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import unnamed.AboutAppBinding;
import unnamed.BasePreferenceFragment;
import androidx.databinding.DataBindingUtil;
import kotlin.jvm.internal.Intrinsics;

public final class AboutFragment extends BasePreferenceFragment {
    @Override
    public final int getPreferenceXml() {
        // No preference XML; this screen's content comes from the layout inflated below.
        return 0;
    }

    /**
     * Инфлейтим about_app_layout и подставляем текущий год в строку копирайта.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false; the fragment manager attaches the root.
        AboutAppBinding binding = (AboutAppBinding)DataBindingUtil.inflate(inflater, com.omnotv.app.omno.globe.R.layout.about_app_layout, container, false);
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(...)");
        binding.copyright.setText(
                this.getResources()
                        .getString(
                            com.omnotv.app.omno.globe.R.string.copyright,
                            Calendar.getInstance().get(1)
                        )
        );
        binding.version.setText(binding.version.getText().toString());
        View root = binding.mRoot;
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        return root;
    }
}

/*
 * Debug settings screen whose preferences come from the debug_settings_fragment XML resource
 * returned by getPreferenceXml.
 */
package com.telvovia.stbemu.prefs.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;

import unnamed.BasePreferenceFragment;

/**
 * Фрагмент, показывающий настройки приложения для отладки.
 */
public final class DebugFragment extends BasePreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public final int preferencesResId;

    /**
     * The resource id is fixed at construction, so every instance shows the same screen.
     */
    public DebugFragment() {
        preferencesResId = com.omnotv.app.omno.globe.R.xml.debug_settings_fragment;
    }

    /**
     * Возвращаем ресурс-id текущего экрана настроек {@code R.xml.debug_settings_fragment}
     */
    @Override
    public final int getPreferenceXml() {
        return preferencesResId;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}

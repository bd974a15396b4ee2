/*
 * Settings screen whose preferences are read and written through a SettingsDataStore backed by the
 * injected RemoteRepository. onCreate injects dependencies and builds the store, and
 * onCreatePreferences hands it to the preference manager. onPreferenceChanged reacts to saved
 * changes: the remote-control keys show a toast and restart the RemoteControlManager's server, and
 * the language key applies new application locales. Every change ends with a backup notification.
 * updateLanguagePreference keeps the language list in line with the locales actually in effect.
 */
package com.telvovia.stbemu.prefs.fragments;

import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;
import androidx.preference.ListPreference;

import java.util.Locale;

import unnamed.AppLocales;
import unnamed.BasePreferenceFragment;
import kotlin.jvm.internal.Intrinsics;
import unnamed.LocaleManagerApi33;
import unnamed.PreferenceHelper;
import unnamed.PreferenceManager;
import unnamed.RemoteControlManager;
import unnamed.RemoteControlServer;
import unnamed.RemoteRepository;
import unnamed.SettingsDataStore;
import unnamed.ToastHelper;

public final class CommonSettingsFragment extends BasePreferenceFragment {

    /**
     * Общие настройки приложения.
     */

    // Хранилище данных, где производит чтение и запись
    public SettingsDataStore dataStore;

    /**
     * Менеджер сервера удаленного управления через сетевое соединение.
     */
    public RemoteControlManager remoteControlManager;

    public RemoteRepository repository;

    /**
     * Resource id of the XML that describes this screen; it is fixed in the constructor and
     * returned by getPreferenceXml.
     */
    public final int preferencesResId;


    public CommonSettingsFragment() {
        super();
        preferencesResId = com.omnotv.app.omno.globe.R.xml.common_settings_fragment;
    }


    @Override
    public final int getPreferenceXml() {
        return preferencesResId;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Injection must come first because repository is read on the next line, and a null value
        // throws.
        PreferenceHelper.inject(this);
        RemoteRepository repository = this.repository;
        if (repository == null) {
            Intrinsics.throwUninitializedPropertyAccessException("repository");
            throw null;
        }
        // dataStore is created before super.onCreate so it is ready for onCreatePreferences, which
        // throws if the field is still null.
        dataStore = new SettingsDataStore(repository, 1L);
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onCreatePreferences(String key, Bundle savedInstanceState) {
        PreferenceManager preferenceManager = this.preferenceManager;
        SettingsDataStore store = dataStore;
        if (store == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dataStore");
            throw null;
        }
        // The store is installed before the super call so it is already in place for whatever that
        // call sets up.
        preferenceManager.mPreferenceDataStore = store;
        super.onCreatePreferences(key, savedInstanceState);
        // The language list is refreshed only when no preference key is passed in.
        if (key == null) {
            updateLanguagePreference();
        }
    }

    @Override
    public final void onPreferenceChanged(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        final Context context = requireContext();
        // Only three groups of keys have side effects; any other key goes straight to the backup
        // notification.
        switch(key) {
            case "rc_enabled": {
                SettingsDataStore store = dataStore;
                if (store == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dataStore");
                    throw null;
                }
                // Reads the just-saved flag, defaulting to true; it only chooses which toast is
                // shown, since both cases go on to cancel the current server and call start.
                if (store.getBoolean("rc_enabled", true)) {
                    String startingMessage = getString(com.omnotv.app.omno.globe.R.string.starting_remote_control_service);
                    Intrinsics.checkNotNullExpressionValue(startingMessage, "getString(...)");
                    ToastHelper.show(context, startingMessage);
                } else {
                    String stoppingMessage = getString(com.omnotv.app.omno.globe.R.string.stopping_remote_control_service);
                    Intrinsics.checkNotNullExpressionValue(stoppingMessage, "getString(...)");
                    ToastHelper.show(context, stoppingMessage);
                }

                RemoteControlManager manager = remoteControlManager;
                if (manager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("remoteControlManager");
                    throw null;
                }
                // Having no server yet is a normal case: cancel is skipped and start is still
                // called.
                RemoteControlServer server = manager.server;
                if (server != null) {
                    server.cancel(null);
                }
                manager.start(context);
                break;
            }

            case "rc_device_name":
            case "rc_password": {
                // A name or password change restarts the server the same way as toggling it, but
                // shows a restart toast.
                String restartingMessage = getString(com.omnotv.app.omno.globe.R.string.restarting_remote_control_service);
                Intrinsics.checkNotNullExpressionValue(restartingMessage, "getString(...)");
                ToastHelper.show(context, restartingMessage);
                RemoteControlManager manager = remoteControlManager;
                if (manager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("remoteControlManager");
                    throw null;
                }
                RemoteControlServer server = manager.server;
                if (server != null) {
                    server.cancel(null);
                }
                manager.start(context);
                break;
            }

            case "app_language": {
                SettingsDataStore store = dataStore;
                if (store == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dataStore");
                    throw null;
                }
                String languageTags = store.getString("app_language", null);
                // An empty tag string gives the empty locale list; otherwise comma-separated tags
                // such as "en,de" are parsed in order.
                LocaleListCompat locales = languageTags.length() == 0 ? LocaleListCompat.getEmptyLocaleList() : LocaleListCompat.forLanguageTags(languageTags);
                Intrinsics.checkNotNull(locales);
                // On API 33 and above the locales go to the platform locale manager, and nothing
                // is applied if that manager is unavailable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Object localeManager = AppLocales.getLocaleManager();
                    if (localeManager != null) {
                        LocaleManagerApi33.setApplicationLocales(localeManager, LocaleList.forLanguageTags(locales.toLanguageTags()));
                    }
                } else if (!locales.equals(AppLocales.requestedLocales)) {
                    synchronized (AppLocales.localesLock) {
                        AppLocales.requestedLocales = locales;
                        AppLocales.applyLocales();
                    }
                }

                // Refreshes the list so its shown value comes from the locales now in effect.
                this.updateLanguagePreference();
                break;
            }

            default:
                break;
        }

        // Runs for every key, including unhandled ones, so Android's backup service is told the
        // settings changed.
        new BackupManager(context).dataChanged();
    }

    // Обновление списка выбора языка
    public final void updateLanguagePreference() {
        // Does nothing when the screen has no app_language preference.
        ListPreference languagePref = (ListPreference) findPreference("app_language");
        if (languagePref != null) {
            LocaleListCompat currentLocales;
            // On API 33 and above the value is read back from the locale manager, below it from
            // requestedLocales; either path falls back to an empty list when its source is
            // missing.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Object localeManager = AppLocales.getLocaleManager();
                if ( localeManager != null ) {
                    LocaleList list = LocaleManagerApi33.getApplicationLocales(localeManager);
                    currentLocales = LocaleListCompat.wrap(list);
                } else {
                    currentLocales = LocaleListCompat.getEmptyLocaleList();
                }
            } else {
                currentLocales = AppLocales.requestedLocales;
                if (currentLocales == null) {
                    currentLocales = LocaleListCompat.getEmptyLocaleList();
                }
            }

            Intrinsics.checkNotNullExpressionValue(currentLocales, "getApplicationLocales(...)");
            String languageTag = null;
            // Only the first locale is shown: the list de-DE, en gives "de-DE", while an empty
            // list has no first locale and so sets the value to the empty string.
            Locale firstLocale = currentLocales.get(0);
            if (firstLocale != null) {
                languageTag = firstLocale.toLanguageTag();
            }

            if (languageTag == null) {
                languageTag = "";
            }

            languagePref.setValue(languageTag);
        }

    }
}

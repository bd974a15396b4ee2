package com.telvovia.stbemu.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppComponentHolder
import unnamed.BaseActivity
import unnamed.LazyProvider
import unnamed.LazyProviders
import unnamed.SettingsUtils
import unnamed.restoreSettingsContinuation
import unnamed.restoreSettingsLifecycleContinuation
import java.io.File

/**
 * Lists the local backup files, newest first; a click restores one. Started with a data Uri, it
 * imports that profile configuration instead.
 */
class RestoreSettingsActivity : BaseActivity() {
    lateinit var settingsUtilsLazy: LazyProvider<SettingsUtils>
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsUtilsLazy = LazyProviders.of(AppComponentHolder.appComponent.settingsUtilsProvider)
        list = ListView(this)
        setContentView(list)
        val uri = intent.data
        lifecycleScope.launch {
            if (uri == null) {
                restoreSettingsLifecycleContinuation(this@RestoreSettingsActivity)
            } else {
                val imported = withContext(Dispatchers.IO) {
                    contentResolver.openInputStream(uri)?.use { settingsUtilsLazy.get().importConfig(it, applicationContext) } ?: false
                }
                showRestoreResult(imported)
            }
        }
    }

    fun showBackups(files: List<File>) {
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.name })
        list.setOnItemClickListener { _, _, position, _ ->
            lifecycleScope.launch { restoreSettingsContinuation(files[position]) }
        }
    }

    fun showRestoreResult(restored: Boolean) {
        Toast.makeText(this, if (restored) "Settings restored" else "Cannot restore settings", Toast.LENGTH_LONG).show()
    }
}

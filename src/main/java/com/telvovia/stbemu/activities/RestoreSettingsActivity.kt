/*
 * Restores settings either from a backup file the user picks or from content passed in as the
 * intent's data Uri. Both paths run in lifecycleScope, so they stop when the activity is destroyed
 * and continue on the main thread. The import itself runs on the IO dispatcher, and its Boolean
 * outcome goes to showRestoreResult.
 */
package com.telvovia.stbemu.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.omnotv.app.omno.globe.R
import dagger.Lazy
import dagger.internal.DoubleCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppComponentHolder
import unnamed.BaseActivity
import unnamed.SettingsUtils
import unnamed.restoreSettingsContinuation
import unnamed.restoreSettingsLifecycleContinuation
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Lists the local backup files, newest first; a click restores one. Started with a data Uri, it
 * imports that profile configuration instead. A restore that succeeded sets RESULT_OK.
 */
class RestoreSettingsActivity : BaseActivity() {
    lateinit var settingsUtilsLazy: Lazy<SettingsUtils>
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DoubleCheck.lazy creates the SettingsUtils on the first get() and returns that same
        // instance afterwards.
        settingsUtilsLazy = DoubleCheck.lazy(AppComponentHolder.appComponent.settingsUtilsProvider)
        list = ListView(this)
        setContentView(list)
        val uri = intent.data
        lifecycleScope.launch {
            if (uri == null) {
                restoreSettingsLifecycleContinuation(this@RestoreSettingsActivity)
            } else {
                // Opened on the first read, inside the import's IOException path.
                val input = object : InputStream() {
                    val stream = lazy { contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString()) }
                    override fun read() = stream.value.read()
                    override fun read(b: ByteArray, off: Int, len: Int) = stream.value.read(b, off, len)
                    // Closes only a stream that was opened, so an import that fails before reading
                    // does not open the Uri just to close it.
                    override fun close() { if (stream.isInitialized()) stream.value.close() }
                }
                val imported = withContext(Dispatchers.IO) { settingsUtilsLazy.get().importConfig(input, applicationContext) }
                showRestoreResult(imported)
            }
        }
    }

    fun showBackups(files: List<File>) {
        // Row positions match the indices of files because the names are mapped from the same list
        // in the same order; an empty list shows an empty view.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.name })
        list.setOnItemClickListener { _, _, position, _ ->
            lifecycleScope.launch { restoreSettingsContinuation(files[position]) }
        }
    }

    fun showRestoreResult(restored: Boolean) {
        // RESULT_OK is set only on success; otherwise no result is set, which the framework
        // reports as RESULT_CANCELED. The toast tells the user the outcome either way.
        if (restored) setResult(RESULT_OK)
        Toast.makeText(this, if (restored) R.string.settings_restored else R.string.cannot_restore_settings, Toast.LENGTH_LONG).show()
    }
}

/*
 * Offers two actions: saving a backup, which runs on the IO dispatcher and reports its outcome in
 * a toast, and opening RestoreSettingsActivity with the result forwarded. getBackupDirs gives the
 * folders where backups live, and a save always writes to the first of them.
 */
package com.telvovia.stbemu.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.omnotv.app.omno.globe.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import unnamed.AppComponentHolder
import unnamed.BaseActivity
import java.io.File

/** Saves a backup of the settings and profiles, or opens the restore screen. */
class SaveRestoreSettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(Button(this).apply {
            setText(R.string.save_backup)
            // Launched in lifecycleScope, so the save is cancelled with the activity and the toast
            // that follows it runs on the main thread.
            setOnClickListener { lifecycleScope.launch { save() } }
        })
        layout.addView(Button(this).apply {
            setText(R.string.restore_backup)
            // The restore screen answers whoever started this one.
            setOnClickListener { startActivity(Intent(context, RestoreSettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)) }
        })
        setContentView(layout)
    }

    private suspend fun save() {
        val file = withContext(Dispatchers.IO) {
            try {
                // Index 0 always exists: getExternalFilesDir falls back to filesDir, which is
                // never null, so the list holds at least one folder.
                AppComponentHolder.appComponent.settingsUtilsProvider.get().backupSettingsToFile(getBackupDirs(applicationContext)[0])
            } catch (e: Exception) {
                // Any failure, from storage or elsewhere, is logged and turned into null, so the
                // user gets the cannot_save_backup toast rather than a crash.
                Timber.e(e)
                null
            }
        }
        Toast.makeText(this, if (file != null) getString(R.string.backup_saved, file.name) else getString(R.string.cannot_save_backup), Toast.LENGTH_LONG).show()
    }

    companion object {
        /** Where backups are looked for: the app's external files folder (where they are saved), then Downloads. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun getBackupDirs(context: Context): List<File> = listOfNotNull(
            context.getExternalFilesDir(null) ?: context.filesDir,
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        )
    }
}

package com.telvovia.stbemu.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppComponentHolder
import unnamed.BaseActivity
import unnamed.Log2
import java.io.File

/** Saves a backup of the settings and profiles, or opens the restore screen. */
class SaveRestoreSettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(Button(this).apply {
            text = "Save backup"
            setOnClickListener { lifecycleScope.launch { save() } }
        })
        layout.addView(Button(this).apply {
            text = "Restore backup"
            setOnClickListener { startActivity(Intent(context, RestoreSettingsActivity::class.java)) }
        })
        setContentView(layout)
    }

    private suspend fun save() {
        val file = withContext(Dispatchers.IO) {
            try {
                AppComponentHolder.appComponent.settingsUtilsProvider.get().backupSettingsToFile(getBackupDirs(applicationContext)[0])
            } catch (e: Exception) {
                Log2.logger.error(e)
                null
            }
        }
        Toast.makeText(this, if (file != null) "Saved " + file.name else "Cannot save backup", Toast.LENGTH_LONG).show()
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

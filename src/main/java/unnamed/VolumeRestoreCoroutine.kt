/*
 * Sets audio stream 3 to level 9 with flag 16, unless the device's volume is fixed or the settings
 * ask to skip the reset.
 */
package unnamed

import android.content.Context
import android.media.AudioManager
import com.telvovia.stbemu.activities.MainActivity
import timber.log.Timber

class VolumeRestoreCoroutine(private val activity: MainActivity) {

    suspend operator fun invoke() {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        if (audioManager != null) {
            if (!audioManager.isVolumeFixed) {
                val settings = (activity.settingsRepository.get() as SettingsRepositoryImpl).settings
                if (!settings.skipVolumeReset) {
                    try {
                        audioManager.setStreamVolume(3, 9, 16)
                    } catch (e: SecurityException) {
                        Timber.e(e, "Permission required, but won't be provided")
                    }
                }
            }
        }
    }
}

/*
 * Restores backed-up profiles one at a time, in list order. Each backup is merged into the stored
 * profile with the same uid, or into a new default profile that is then inserted. That profile's
 * data rows are then replaced by the backup's. Merging copies field values by reflection and skips
 * nulls, so a null in the backup keeps the target's value.
 */
package unnamed

import android.content.Context
import timber.log.Timber

suspend fun SettingsUtils.restoreProfilesContinuation(
        backupProfiles: List<BackupProfile>,
        context: Context,
    ) {
        for (backupProfile in backupProfiles) {
            val profile = backupProfile.profile
            // The copy gets id 0L, and every other field is taken from the backup.
            val restored = ProfileEntity(
                0L, profile.a, profile.b, profile.c, profile.d, profile.e, profile.f, profile.g, profile.h,
                profile.i, profile.j, profile.k, profile.l, profile.m, profile.n, profile.o, profile.p, profile.q,
                profile.r, profile.s, profile.t, profile.u, profile.v, profile.w, profile.x, profile.y, profile.z,
                profile.A, profile.B, profile.C, profile.D, profile.E, profile.F, profile.G, profile.H, profile.I,
                profile.J, profile.K, profile.L, profile.M, profile.N, profile.O, profile.P, profile.Q, profile.R,
                profile.S, profile.T, profile.U, profile.V, profile.W, profile.X,
            )

            val existing = profileDao.findProfile(restored.uid)
            val profileId: Long
            if (existing != null) {
                val id = existing.id
                // Copy every non-null backed-up value onto the stored profile
                for (field in ProfileEntity::class.java.declaredFields) {
                    field.isAccessible = true
                    try {
                        val value = field.get(restored)
                        if (value != null) {
                            field.set(existing, value)
                        }
                    } catch (e: IllegalAccessException) {
                        Timber.e(e)
                    }
                }
                // The saved id is put back because the reflective copy also overwrote id with the
                // restored 0L.
                existing.id = id
                profileDao.updateProfile(existing)
                profileId = existing.id
            } else {
                val defaultProfile = createDefaultProfile(context)
                // Copy every non-null backed-up value onto a default profile
                for (field in ProfileEntity::class.java.declaredFields) {
                    field.isAccessible = true
                    try {
                        val value = field.get(restored)
                        if (value != null) {
                            field.set(defaultProfile, value)
                        }
                    } catch (e: IllegalAccessException) {
                        Timber.e(e)
                    }
                }
                // The id is reset to 0L before the insert, and the id that insertProfile returns
                // is used for the data rows.
                defaultProfile.id = 0L
                profileId = profileDao.insertProfile(defaultProfile)
            }

            // A non-positive id means there is no usable row, so error() throws
            // IllegalStateException before any data rows are written.
            if (profileId <= 0L) {
                error("Profile ID not available")
            }

            // Replace the stored data of this profile with the backed-up entries
            profileDataDao.deleteByProfileId(profileId)
            // Each row gets id 0L and the resolved profileId, which ties it to the merged or
            // inserted profile.
            for (data in backupProfile.dataList) {
                profileDataDao.insert(ProfileDataEntity(0L, profileId, data.tag, data.name, data.value))
            }
        }
    }

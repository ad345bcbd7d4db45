/*
 * Stores update-flow state in a private preferences file: reboot and download flags, the last
 * found Rom and the cascade ids as Gson JSON, the OTA zip path, schedule settings and boot
 * tracking. Every accessor goes through prefs, which picks device-protected storage from Android R
 * onward, so values written there can be read before the user unlocks after boot. Writes use the
 * androidx edit extension, which applies changes asynchronously while readers in the same process
 * see them at once. Getters return fixed defaults such as false, 0 or null when a key was never
 * written.
 */
package com.android.update.utils

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.edit
import com.google.gson.reflect.TypeToken
import com.brimevia.services.newapiretrofit.models.Rom
import com.brimevia.services.utils.GsonInstance
import java.io.File

object SharedPreferences {
    private const val TAG = "UpdatePreferences"
    private const val PREFS_NAME = "safe_prefs"

    private const val PREF_VALUE_INTERVAL = "value_interval"
    private const val PREF_PREV_BOOT_ID = "prev_boot_id"
    private const val PREF_ROM_FOUND = "rom_found"
    private const val PREF_LAST_OTA_ZIP_PATH = "last_ota_zip_path"
    private const val PREF_IS_OTA_VERIFICATION_ENABLED = "is_ota_verification_enabled"
    private const val PREF_IS_DOWNLOAD_COMPLETED = "is_download_completed"
    private const val PREF_REBOOT_REASON_UPDATE = "reboot_reason_update"
    private const val PREF_VERSION_BEFORE_REBOOT = "version_before_reboot"
    private const val PREF_CASCADE_IDS = "list_cascade_ids"

    /**
     * Below R the regular credential-protected storage is used; the two storages keep separate
     * files under the same name, so values do not carry over between them.
     */
    private fun prefs(context: Context) =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        ) else
            context.createDeviceProtectedStorageContext().getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
            )

    fun isRebootReasonUpdate(context: Context): Boolean {
        return prefs(context)
            .getBoolean(PREF_REBOOT_REASON_UPDATE, false)
    }

    fun setRebootReasonUpdate(context: Context) {
        prefs(context)
            .edit { putBoolean(PREF_REBOOT_REASON_UPDATE, true) }
    }

    fun clearRebootReasonUpdate(context: Context) {
        prefs(context)
            .edit { putBoolean(PREF_REBOOT_REASON_UPDATE, false) }
    }

    fun isDownloadCompleted(context: Context): Boolean {
        return prefs(context)
            .getBoolean(PREF_IS_DOWNLOAD_COMPLETED, false)
    }

    fun setDownloadCompleted(context: Context, isCompleted: Boolean) {
        prefs(context)
            .edit { putBoolean(PREF_IS_DOWNLOAD_COMPLETED, isCompleted) }
    }

    /**
     * A null list is serialized as JSON null, which getCascadeList turns back into null.
     */
    fun setCascadeIdList(context: Context, cascadeIdList: List<String?>?) {
        val json = GsonInstance.getInstance().gson.toJson(cascadeIdList)
        prefs(context)
            .edit { putString(PREF_CASCADE_IDS, json) }
    }

    fun getCascadeList(context: Context): List<String>? {
        val cascadeIdsJson = prefs(context).getString(PREF_CASCADE_IDS, null) ?: return null

        // The TypeToken keeps the generic element type that Gson needs to rebuild the list.
        val type = object : TypeToken<List<String>?>() {
        }.type
        return GsonInstance.getInstance().gson.fromJson<List<String>>(cascadeIdsJson, type)
    }

    fun setRom(context: Context, rom: Rom?) {
        // Serialization failures are logged and swallowed, so callers cannot tell whether the rom
        // was saved; a null rom is stored as JSON null.
        try {
            val json = GsonInstance.getInstance().gson.toJson(rom)
            prefs(context).edit { putString(PREF_ROM_FOUND, json) }
            Log.d(TAG, "ROM saved successfully: id=${rom?.id}, buildNumber=${rom?.buildNumber}, json length=${json.length}")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving ROM: ${e.message}", e)
            // Não propaga a exceção para não quebrar o fluxo, mas loga o erro
        }
    }

    fun getRom(context: Context): Rom? {
        return try {
            val json = prefs(context).getString(PREF_ROM_FOUND, null)
            if (json == null) {
                Log.w(TAG, "ROM not found in SharedPreferences (json is null)")
                return null
            }
            
            Log.d(TAG, "ROM retrieved from SharedPreferences: json length=${json.length}")
            
            // JSON null yields null here, and malformed data also ends in null through the catch
            // below.
            val rom = GsonInstance.getInstance().gson.fromJson(json, Rom::class.java)
            Log.d(TAG, "ROM deserialized successfully: id=${rom?.id}, buildNumber=${rom?.buildNumber}")
            
            rom
        } catch (e: Exception) {
            Log.e(TAG, "Error retrieving/deserializing ROM: ${e.message}", e)
            null // Retorna null em caso de erro para não quebrar o fluxo
        }
    }

    fun setVersionBeforeReboot(context: Context) {
        // Build.TIME is in milliseconds, so the stored value is the running image's build time in
        // seconds; getVersionBeforeReboot returns 0 when it was never saved.
        prefs(context).edit { putLong(PREF_VERSION_BEFORE_REBOOT, Build.TIME / 1000) }
    }

    fun getVersionBeforeReboot(context: Context): Long {
        return prefs(context).getLong(PREF_VERSION_BEFORE_REBOOT, 0)
    }

    fun setLastOtaZipPath(context: Context, file: File) {
        prefs(context).edit { putString(PREF_LAST_OTA_ZIP_PATH, file.absolutePath) }
    }

    fun getLastOtaZipPath(context: Context): File? {
        val path = prefs(context)
            .getString(PREF_LAST_OTA_ZIP_PATH, null) ?: return null
        return File(path)
    }

    fun clearLastOtaZipPath(context: Context) {
        prefs(context).edit { remove(PREF_LAST_OTA_ZIP_PATH) }
    }

    fun setConfigurations(context: Context, isEnabled: Boolean, interval: Int) {
        // Both values go into one edit, so they are applied together.
        prefs(context).edit {
            putBoolean(PREF_IS_OTA_VERIFICATION_ENABLED, isEnabled)
            putInt(PREF_VALUE_INTERVAL, interval)
        }
    }

    fun getInterval(context: Context): Int {
        return prefs(context).getInt(PREF_VALUE_INTERVAL, 0)
    }

    fun getPrevBootId(context: Context): String? {
        return prefs(context).getString(PREF_PREV_BOOT_ID, null)
    }

    fun setPrevBootId(context: Context, bootId: String?) {
        prefs(context).edit { putString(PREF_PREV_BOOT_ID, bootId) }
    }

    /**
     * Check if device was rebooted by comparing the previously saved boot time to
     * the current boot time.
     */
    fun deviceWasBootedAgain(context: Context): Boolean = with(prefs(context)) {
        // Defaults to 0 when never saved, so the first call normally reports a reboot.
        val lastBootTime = getLong("LAST_BOOT_TIME_MINUTES", 0L)
        val currentTime = System.currentTimeMillis() / 1000 / 60
        val elapsedRealtime = SystemClock.elapsedRealtime() / 1000 / 60
        // Wall-clock minutes minus uptime minutes gives the boot moment in minutes; for example,
        // 1000 minus 40 gives 960.
        val currentBootTime = currentTime - elapsedRealtime
        // The two separate integer divisions can shift the result by a minute, so for 960 any
        // stored value in 959..961 counts as the same boot.
        val rangeBootTime = currentBootTime - 1..currentBootTime + 1

        // The current boot time is saved before returning, so a second call within the same boot
        // returns false.
        edit {
            putLong("LAST_BOOT_TIME_MINUTES", currentBootTime)
        }

        TAG.logD(
            "lastBootTime=$lastBootTime | currentTime=$currentTime | " +
                    "elapsedRealtime=$elapsedRealtime | " +
                    "currentBootTime=$currentBootTime | " +
                    "rangeBootTime=$rangeBootTime",
        )

        lastBootTime !in rangeBootTime
    }
}

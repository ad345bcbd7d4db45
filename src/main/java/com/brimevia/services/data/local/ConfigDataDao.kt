/*
 * Keeps one ConfigData as a JSON string under the PREF_CONFIGS key and blocks the caller on the
 * DataStore dispatcher for every read and write. Release data lives inside that object, so its
 * accessors read or rewrite the whole config.
 */
package com.brimevia.services.data.local

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.brimevia.services.model.ConfigData
import com.brimevia.services.newapiretrofit.models.ReleaseData
import com.brimevia.services.utils.DataPreferences
import com.brimevia.services.utils.extensions.toJson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.java.KoinJavaComponent

class ConfigDataDao (private val dataPreferences: DataPreferences) {

    fun getConfigData(): ConfigData? {
        val key = DataPreferences.Key.PREF_CONFIGS
        return runBlocking(dataPreferences.dispatcher) {
            try {
                val preferences = dataPreferences.dataStore.data.first()
                // A missing key gives null. Read or Gson parse errors reach the catch and also
                // return null.
                preferences[stringPreferencesKey(key.name)]?.let { Gson().fromJson(it, ConfigData::class.java) }
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
        }
    }

    fun setConfigData(value: ConfigData?) {
        val key = DataPreferences.Key.PREF_CONFIGS
        runBlocking(dataPreferences.dispatcher) {
            // Write failures are captured in the result and not rethrown
            runCatching {
                // A null value removes the key instead of storing anything.
                dataPreferences.dataStore.edit { preferences ->
                    value?.let { preferences[stringPreferencesKey(key.name)] = it.toJson() }
                        ?: kotlin.run { preferences.remove(stringPreferencesKey(key.name)) }
                }
            }
        }
    }

    fun getReleaseData(): ReleaseData? = getConfigData()?.releaseData

    /**
     * If no config is stored, the copy is skipped and setConfigData(null) removes the key, so
     * release data is dropped unless a config already exists.
     */
    fun setReleaseData(value: ReleaseData?) = setConfigData(getConfigData()?.copy(releaseData = value))

    companion object {
        // Looks up the Koin-registered instance on every access, for callers without injection.
        @JvmStatic
        val instance: ConfigDataDao
            get() = KoinJavaComponent.get(ConfigDataDao::class.java)
    }
}

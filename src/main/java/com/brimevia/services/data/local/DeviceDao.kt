/*
 * Keeps one Device as a JSON string under the PREF_DEVICE key of the shared preferences DataStore,
 * with blocking read and write calls that run the suspending DataStore work in runBlocking on the
 * dispatcher from DataPreferences. Writing null deletes the entry, so a later read returns null.
 */
package com.brimevia.services.data.local

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.brimevia.services.newapiretrofit.models.Device
import com.brimevia.services.utils.DataPreferences
import com.brimevia.services.utils.extensions.toJson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.java.KoinJavaComponent

class DeviceDao(
    private val dataPreferences: DataPreferences
) {

    companion object {
        /**
         * Looks the instance up in Koin's global container, so Koin must be started before the
         * first call.
         */
        @JvmStatic
        fun getInstance(): DeviceDao = KoinJavaComponent.get(DeviceDao::class.java)
    }

    fun getDevice(): Device? {
        // Blocks the calling thread until the read ends; a missing key or a Gson failure, which is
        // printed, gives null.
        return runBlocking(dataPreferences.dispatcher) {
            runCatching {
                dataPreferences.dataStore.data.first()[stringPreferencesKey(DataPreferences.Key.PREF_DEVICE.name)]?.let { Gson().fromJson<Device>(it, Device::class.java) }
            }.onFailure { it.printStackTrace() }.getOrNull()
        }
    }

    fun setDevice(value: Device?) {
        runBlocking(dataPreferences.dispatcher) {
            runCatching {
                dataPreferences.dataStore.edit { preferences ->
                    if(value != null) {
                        preferences[stringPreferencesKey(DataPreferences.Key.PREF_DEVICE.name)] = value.toJson()
                    } else {
                        preferences.remove(stringPreferencesKey(DataPreferences.Key.PREF_DEVICE.name))
                    }
                }
            }
        }
    }
}

/*
 * Keeps one Status as Gson JSON under the PREF_STATUS key of the shared preferences DataStore,
 * with blocking calls run through runBlocking on the DataPreferences dispatcher. An outer
 * runCatching wraps each call, so neither lets an exception reach the caller.
 */
package com.brimevia.services.data.local

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.brimevia.services.newapiretrofit.models.Status
import com.brimevia.services.utils.DataPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.java.KoinJavaComponent

class StatusDao(
    private val dataPreferences: DataPreferences
) {

    companion object {
        /**
         * Resolved from Koin's global container; Koin must be started before this is called.
         */
        @JvmStatic
        fun getInstance(): StatusDao = KoinJavaComponent.get(StatusDao::class.java)
    }

    // Any failure, including one from runBlocking itself, yields null
    fun getStatus(): Status? {
        return runCatching {
            runBlocking(dataPreferences.dispatcher) {
                // Only read and parse errors reach this inner catch and are printed; a missing key
                // returns null with nothing printed.
                runCatching {
                    dataPreferences.dataStore.data.first()[stringPreferencesKey(DataPreferences.Key.PREF_STATUS.name)]?.let { Gson().fromJson<Status>(it, Status::class.java) }
                }.onFailure { it.printStackTrace() }.getOrNull()
            }
        }.getOrNull()
    }

    fun setStatus(value: Status?) {
        runCatching {
            runBlocking(dataPreferences.dispatcher) {
                // A failed write is caught here and its result dropped without logging, so
                // setStatus returns normally even when nothing was stored.
                runCatching {
                    dataPreferences.dataStore.edit { preferences ->
                        if(value != null) {
                            // Stored without its null sections: Gson reads a null back into a JsonObject field
                            // as an error.
                            preferences[stringPreferencesKey(DataPreferences.Key.PREF_STATUS.name)] = Gson().toJson(value)
                        } else {
                            preferences.remove(stringPreferencesKey(DataPreferences.Key.PREF_STATUS.name))
                        }
                    }
                }
            }
        }
    }
}

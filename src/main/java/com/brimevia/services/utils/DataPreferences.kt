/*
 * Stores app values under the names of the Key enum in two separate backends. The primitive
 * accessors and put/get use SharedPreferences, with objects saved as Gson JSON. getObject,
 * getObjectFlow and putObject use the DataStore instead, so a value written through one path is
 * not seen by the other. Missing or unreadable entries yield null or zero instead of throwing.
 */
package com.brimevia.services.utils

import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.brimevia.services.utils.extensions.toJson
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

const val TAG = "DataPreferences"

/**
 * The fields are public because the public inline methods below read them, and Kotlin forbids
 * public inline functions from touching non-public members.
 */
class DataPreferences(
    val sharedPreferences: SharedPreferences,
    val dataStore: DataStore<Preferences>,
    val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    fun putString(key: Key, value: String?) {
        // The core-ktx edit block applies the change asynchronously by default, so memory updates
        // at once and disk is written later.
        sharedPreferences.edit {
            putString(key.name, value)
        }
    }

    fun getString(key: Key): String? = sharedPreferences.getString(key.name, null)

    fun putBoolean(key: Key, value: Boolean) {
        sharedPreferences.edit {
            putBoolean(key.name, value)
        }
    }

    fun getBoolean(key: Key): Boolean = sharedPreferences.getBoolean(key.name, false)

    fun putInt(key: Key, value: Int) {
        sharedPreferences.edit {
            putInt(key.name, value)
        }
    }

    fun getInt(key: Key): Int = sharedPreferences.getInt(key.name, 0)

    fun putLong(key: Key, value: Long) {
        sharedPreferences.edit {
            putLong(key.name, value)
        }
    }

    fun getLong(key: Key): Long = sharedPreferences.getLong(key.name, 0L)

    /**
     * A null value passes null to putString, which removes the key, so a later get returns null.
     */
    fun put(key: Key, value: Any?) {
        sharedPreferences.edit {
            putString(key.name, value?.let { Gson().toJson(it) })
        }
    }

    /**
     * A missing key returns null without calling Gson.
     */
    inline fun <reified T> get(key: Key): T? {
        val value = sharedPreferences.getString(key.name, null)
        return value?.let { Gson().fromJson(it, T::class.java) }
    }

    inline fun <reified T> getObject(key: Key): T? {
        // Blocks the calling thread until the first DataStore snapshot is read; any read or parse
        // error is printed and becomes null.
        return runBlocking(dispatcher) {
            runCatching {
                dataStore.data.first()[stringPreferencesKey(key.name)]?.let {
                    Gson().fromJson(it, T::class.java)
                }
            }.onFailure { e: Throwable ->
                e.printStackTrace()
            }.getOrNull()
        }
    }

    inline fun <reified T> getObjectFlow(key: Key): Flow<T?> {
        return try {
            dataStore.data.map {
                // Each emitted snapshot is parsed on its own, so an unreadable value maps that
                // emission to null while the flow keeps running.
                runCatching {
                    it[stringPreferencesKey(key.name)]?.let { value ->
                        Gson().fromJson(value, T::class.java)
                    }
                }.getOrNull()
            }
        } catch (e: Throwable) {
            flowOf(null)
        }
    }

    inline fun <reified T> putObject(key: Key, value: T?) {
        // Blocks until the edit finishes; a null value deletes the key, and any failure is dropped
        // by runCatching without a log.
        runBlocking(dispatcher) {
            runCatching {
                dataStore.edit {
                    if (value != null) {
                        it[stringPreferencesKey(key.name)] = value.toJson()
                    } else {
                        it.remove(stringPreferencesKey(key.name))
                    }
                }
            }
        }
    }

    /**
     * Each constant's name is the stored key in both backends, so renaming a constant orphans data
     * saved under the old name.
     */
    enum class Key {
        PREF_BOOTSTRAP,
        PREF_CONNECTION,
        PREF_CONFIGS,
        PREF_DEVICE,
        PREF_HANDSHAKE,
        PREF_HANDSHAKE_CODE,
        PREF_HANDSHAKE_EXPIRATION,
        PREF_HANDSHAKE_ID,
        PREF_IS_HANDSHAKED,
        PREF_STATUS,
    }
}

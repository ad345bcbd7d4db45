package com.brimevia.services.utils

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.brimevia.services.data.model.connection.DeviceConnection
import com.brimevia.services.data.model.connection.DeviceConnectionStatus
import com.brimevia.services.utils.extensions.toJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Stores and reads the [DeviceConnection] as JSON in [DataPreferences].
 */
object DeviceConnectionHelper : KoinComponent {
    private val dataPreferences: DataPreferences by inject()

    /**
     * Returns the stored [DeviceConnection], or null if none is stored or it cannot be read.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun get(): DeviceConnection? {
        // The enum constant's name is the storage key, so renaming it orphans already stored data.
        val key = DataPreferences.Key.PREF_CONNECTION
        // Blocks the calling thread until the first snapshot is read; an interrupted thread
        // surfaces as InterruptedException.
        return runBlocking(dataPreferences.dispatcher) {
            kotlin.runCatching {
                dataPreferences.dataStore.data.first()[stringPreferencesKey(key.name)]
                    ?.run { Gson().fromJson(this, DeviceConnection::class.java) }
            }.onFailure { it.printStackTrace() }
                .getOrNull()
        }
    }

    /**
     * Emits the stored [DeviceConnection] on every change; falls back to a single null.
     */
    @JvmStatic
    fun getAsFlow(): Flow<DeviceConnection?> {
        val key = DataPreferences.Key.PREF_CONNECTION
        return kotlin.runCatching {
            dataPreferences.dataStore.data.map {
                // Caught per emission so malformed JSON yields null without ending the flow.
                kotlin.runCatching {
                    it[stringPreferencesKey(key.name)]
                        ?.run { Gson().fromJson(this, DeviceConnection::class.java) }
                }.getOrNull()
            }
        }.getOrDefault(flowOf(null))
    }

    /**
     * Stores the given [DeviceConnection].
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun set(deviceConnection: DeviceConnection) {
        val key = DataPreferences.Key.PREF_CONNECTION
        runBlocking(dataPreferences.dispatcher) {
            // Write failures are caught and dropped, so callers get no error.
            kotlin.runCatching {
                dataPreferences.dataStore.edit {
                    it[stringPreferencesKey(key.name)] = deviceConnection.toJson()
                }
            }
        }
    }

    /**
     * Applies [block] to the stored connection (or a new one) and stores the result, one caller at
     * a time, so that setters called together each keep their change.
     */
    @JvmStatic
    @Synchronized
    @Throws(InterruptedException::class)
    fun set(block: DeviceConnection.() -> Unit) {
        (get() ?: DeviceConnection())
            .apply(block)
            .run {
                set(this)
            }
    }

    /**
     * Reads the whole stored connection, changes only backEndStatus and writes it back; with
     * nothing stored, other fields keep DeviceConnection defaults.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun setBackEndStatus(status: DeviceConnectionStatus) {
        set {
            setBackEndStatus(status)
        }
    }

    /**
     * Same read-modify-write as setBackEndStatus, touching only socketStatus.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun setSocketStatus(status: DeviceConnectionStatus) {
        set {
            setSocketStatus(status)
        }
    }

    /**
     * Same read-modify-write as setBackEndStatus, touching only pushStatus.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun setPushStatus(status: DeviceConnectionStatus) {
        set {
            setPushStatus(status)
        }
    }
}

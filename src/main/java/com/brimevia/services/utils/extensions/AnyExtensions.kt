/*
 * Gson-based conversions between objects and JSON trees, plus helpers for null checks, diffing two
 * objects, and writing an object as JSON to a file on the IO dispatcher.
 */
package com.brimevia.services.utils.extensions

import android.os.Environment
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

inline fun <reified T> JsonObject.fromJsonToObject(): T = gson.fromJson(this, T::class.java)
fun Any.toJson(): String = gson.toJson(this)

fun Any.toJsonObject(): JsonObject = gson.toJsonTree(this).asJsonObject

fun List<Any>.toJsonArray(): JsonArray = gson.toJsonTree(this).asJsonArray

fun isDebug(): Boolean = false

/**
 * Converts both sides to JSON objects and lets onlyDifferencesObject fill the new empty object,
 * which is then returned.
 */
fun Pair<Any, Any>.onlyDifferences(): JsonObject = JsonObject().also { (first.toJsonObject() to second.toJsonObject()).onlyDifferencesObject(it) }

suspend fun Any.writeToFile(name: String, path: String = "${Environment.getExternalStorageDirectory().path}/Download/") = withContext(context = Dispatchers.IO) {
    var file: File? = null
    try {
        File(path).mkdirs()

        file = File(path, name).apply {
            setExecutable(true)
            setReadable(true)
            setWritable(true)
        }.also { it.writeText(this@writeToFile.toJson()) }
    } catch (throwable: Throwable) { Log.e("writeToFile", throwable.message ?: "writeToFile", throwable) }
    // Null when creating the directory or writing the file threw; the error is logged, not
    // rethrown.
    file
}

fun Any?.isNotNull(): Boolean = this != null

package com.brimevia.services.utils.extensions

import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Null fields are written as JSON null instead of being left out.
 */
val gson: Gson = Gson().newBuilder().serializeNulls().create()

/**
 * Writes first's value under key only when it differs from second. Equal values and non-boolean,
 * non-number, non-string primitives add nothing.
 */
fun Pair<JsonPrimitive, JsonPrimitive>.onlyDifferencesPrimitive(jsonObject: JsonObject, key: String) =
    when {
        first.isBoolean -> {
            first.asBoolean.let {
                if (it != second.asBoolean) jsonObject.addProperty(key, it)
            }
        }

        first.isNumber -> {
            first.asNumber.let {
                // Compared as JSON values: 42 built in code and 42 read back from JSON are equal.
                if (first != second) jsonObject.addProperty(key, it)
            }
        }

        first.isString -> {
            first.asString.let {
                if (it != second.asString) jsonObject.addProperty(key, it)
            }
        }

        else -> Unit
    }

/**
 * Writes into [jsonObject] the values of [Pair.first] that differ from [Pair.second].
 * Non-empty arrays are always copied; nested objects are compared recursively.
 */
fun Pair<JsonObject, JsonObject>.onlyDifferencesObject(jsonObject: JsonObject) {
    // Only keys of first are visited, so keys present only in second never appear in the result.
    first.keySet().forEach { key ->
        if (first.get(key).isJsonArray) {
            val array = first.get(key).asJsonArray
            // Arrays are copied whole without comparing to second; empty ones are dropped.
            if (array.size() > 0) jsonObject.add(key, array)
        } else if (first.get(key).isJsonObject) {
            val obj = JsonObject()
            jsonObject.add(key, obj)

            // A section that is null or absent in second is compared with an empty one.
            val secondObject = second.get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            (first.get(key).asJsonObject to secondObject).onlyDifferencesObject(obj)
            // Drops the nested object again when nothing inside it differed.
            if (obj.keySet().isEmpty()) jsonObject.remove(key)
        } else if (first.get(key).isJsonPrimitive && second.get(key) != null && second.get(
                key
            ).isJsonPrimitive
        ) {
            (first.get(key).asJsonPrimitive to second.get(key).asJsonPrimitive).onlyDifferencesPrimitive(
                jsonObject,
                key
            )
        } else if (first.get(key) != (second.get(key) ?: JsonNull.INSTANCE)) {
            // A value that became null, or one that was null before, differs too.
            jsonObject.add(key, first.get(key))
        }
    }
}

/*
 * Parses JSON into a reified type, decodes Base64 to bytes or UTF-8 text, and masks strings with
 * one asterisk per character.
 */
package com.brimevia.services.utils.extensions

import com.google.gson.Gson
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

inline fun <reified T> String.toObject(): T = Gson().fromJson(this, T::class.java)

/**
 * Input decodes with or without trailing padding.
 */
@OptIn(ExperimentalEncodingApi::class)
val String.decodeBase64: ByteArray
    get() = Base64.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(this)

val String.decodeBase64toString: String
    get() = String(this.decodeBase64)

val String.toAsterisks: String
    get() = "*".repeat(this.length)

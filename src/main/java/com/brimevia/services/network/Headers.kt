/*
 * Pairs each device identifier constant with its hyphenated name string.
 */
package com.brimevia.services.network

enum class Headers(val value: String) {
    MAC_ADDRESS("device-mac-address"),
    SERIAL_NUMBER("device-serial-number")
}

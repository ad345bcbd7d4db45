/*
 * Five status values that the connection setters assign to each channel.
 */
package com.brimevia.services.data.model.connection

enum class DeviceConnectionStatus { RED, YELLOW, GREEN, BLUE, GRAY }

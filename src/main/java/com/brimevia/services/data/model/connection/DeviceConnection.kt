/*
 * Serializable record of backend, socket and push connections whose status setters mutate in
 * place.
 */
package com.brimevia.services.data.model.connection

import kotlinx.serialization.Serializable

@Serializable
data class DeviceConnection(
    val backEnd: DeviceConnectionType.BackEnd = DeviceConnectionType.BackEnd(),
    val socket: DeviceConnectionType.Socket = DeviceConnectionType.Socket(),
    val push: DeviceConnectionType.Push = DeviceConnectionType.Push()
) {
    /**
     * Setters mutate the nested object and return this same instance for chaining; copy() results
     * share that object and see the change.
     */
    fun setBackEndStatus(status: DeviceConnectionStatus): DeviceConnection = apply { backEnd.status = status }
    fun setSocketStatus(status: DeviceConnectionStatus): DeviceConnection = apply { socket.status = status }
    fun setPushStatus(status: DeviceConnectionStatus): DeviceConnection = apply { push.status = status }
}

/*
 * Models three serializable connection kinds, each with a mutable status that defaults to GRAY;
 * being sealed, a when over its subclasses can be exhaustive.
 */
package com.brimevia.services.data.model.connection

import kotlinx.serialization.Serializable

@Serializable
sealed class DeviceConnectionType {
    /**
     * Each data class declares it in its constructor, so changing it changes equals and hashCode.
     */
    abstract var status: DeviceConnectionStatus

    @Serializable
    data class BackEnd(override var status: DeviceConnectionStatus = DeviceConnectionStatus.GRAY) :
        DeviceConnectionType()

    @Serializable
    data class Push(override var status: DeviceConnectionStatus = DeviceConnectionStatus.GRAY) :
        DeviceConnectionType()

    @Serializable
    data class Socket(override var status: DeviceConnectionStatus = DeviceConnectionStatus.GRAY) :
        DeviceConnectionType()

}

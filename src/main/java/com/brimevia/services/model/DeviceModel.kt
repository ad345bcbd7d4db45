package com.brimevia.services.model

import android.os.Build
import java.net.NetworkInterface

/**
 * The device identifier that the handshake sends: serial number and the MAC address of a network
 * interface: the one named, else eth0, else the first other one that has an address.
 */
class DeviceModel : IDeviceModel {

    override fun serialNumber(): String? = runCatching { Build.getSerial() }.getOrNull()

    override fun macAddress(): String? = macAddress(defaultInterface())

    /**
     * Colon-separated lower-case hex, or null when the interface or its address is missing.
     */
    override fun macAddress(interfaceName: String?): String? {
        val address = runCatching { NetworkInterface.getByName(interfaceName)?.hardwareAddress }.getOrNull()
            ?: return null
        return address.joinToString(":") { "%02x".format(it) }
    }

    override fun cleanMacAddress(interfaceName: String?): String =
        macAddress(interfaceName)?.replace(":", "") ?: ""

    override fun cleanMacAddress(): String = cleanMacAddress(defaultInterface())

    private fun defaultInterface(): String? = runCatching {
        NetworkInterface.getByName("eth0")?.name ?: NetworkInterface.getNetworkInterfaces().toList()
            .firstOrNull { !it.isLoopback && it.hardwareAddress != null }?.name
    }.getOrNull()
}

package com.brimevia.services.model

/**
 * Use one of the following ways to get Mac address:
 * val localMacAddress = deviceIdentifierWrapper.macAddress()
 * val localMacAddress = deviceIdentifierWrapper.macAddress("eth1")
 * val localMacAddress = deviceIdentifierWrapper.macAddress("wlan0")
 * val localMacAddress = deviceIdentifierWrapper.cleanMacAddress("eth1")
 * val localMacAddress = deviceIdentifierWrapper.cleanMacAddress("wlan0")
 */
interface IDeviceModel {
    /**
     * Null means the serial number could not be read.
     */
    fun serialNumber(): String?

    fun macAddress(): String?

    fun macAddress(interfaceName: String?): String?

    fun cleanMacAddress(interfaceName: String?): String

    fun cleanMacAddress(): String
}

/*
 * Builds the stored Wi-Fi details from the device record and returns them with the password
 * decrypted. The key is the operatorId of the current JWT access token. The no-argument invoke
 * assembles the record and hands it to the other invoke, which does the decryption.
 */
package com.brimevia.services.usecase

import com.brimevia.services.data.local.DeviceDao
import com.brimevia.services.data.model.box.NetworkSecurityType.Companion.orNone
import com.brimevia.services.data.repository.IAuthRepository
import com.brimevia.services.model.AutoNetworkInfo
import com.brimevia.services.utils.AESEncryptDecrypt

class DecryptAutoNetworkInfoUseCase(
    private val authRepository: IAuthRepository,
    private val deviceDao: DeviceDao
) {
    operator fun invoke(): AutoNetworkInfo? {
        // A missing password or SSID returns null from invoke itself, not just from run, so a
        // partial record is never decrypted.
        val autoNetworkInfo = deviceDao.getDevice()?.run {
            AutoNetworkInfo(
                isHidden = this.wifiIsHidden ?: false,
                password = this.wifiPassword ?: return null,
                security = this.wifiSecurity.orNone,
                ssid = this.wifiSsid ?: return null,
            )
        }

        return invoke(autoNetworkInfo)
    }

    operator fun invoke(autoNetworkInfo: AutoNetworkInfo?): AutoNetworkInfo? {
        // A null record or password gives null.
        return autoNetworkInfo?.password?.let { encPassword ->
            val jwt = authRepository.jwtAccessToken
            // A null token or operatorId passes a null key, which doFinal turns into a null
            // result.
            val key = jwt?.operatorId

            // A failed decryption yields null rather than the still-encrypted password.
            val decPassword = AESEncryptDecrypt.decrypt(encPassword, key) ?: return null
            // copy keeps isHidden, security and ssid as read.
            autoNetworkInfo.copy(password = decPassword)
        }
    }
}

/*
 * Decrypts Base64 AES-CBC text into a UTF-8 string. doFinal does the cipher work. It turns any
 * failure, such as null input, a wrong key length or bad padding, into null after printing the
 * stack trace.
 */
package com.brimevia.services.utils

import com.brimevia.services.utils.extensions.decodeBase64
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESEncryptDecrypt {
    fun decrypt(data64: String, key: String?): String? =
        doFinal(data64.decodeBase64, key)?.let { String(it, Charsets.UTF_8) }

    /**
     * Passing Cipher.ENCRYPT_MODE encrypts with the same key and IV.
     */
    fun doFinal(data: ByteArray?, key: String?, opMode: Int = Cipher.DECRYPT_MODE): ByteArray? = runCatching {
        // Throwing inside runCatching routes null inputs to the same null result as cipher errors.
        val mData: ByteArray = data ?: throw IllegalArgumentException("Required value was null.")
        val mKey: String = key ?: throw IllegalArgumentException("Required value was null.")

        Cipher.getInstance("AES/CBC/PKCS5PADDING").also {
            // The key is the given string without dashes; the IV is all zeros
            val secretKey: Key = SecretKeySpec(mKey.replace("-", "").toByteArray(Charsets.UTF_8), "AES")
            val iv = IvParameterSpec(ByteArray(16))

            it.init(opMode, secretKey, iv)
        }.doFinal(mData)
    }.onFailure { exception ->
        Throwable("AESEncryptDecrypt | decrypt.doFinal | ${exception.message}", exception).printStackTrace()
    }.getOrNull()
}

/*
 * Turns strings into Base64 AES-GCM tokens and back, with a key built directly from the UTF-8
 * bytes of the constructor's string. The public encrypt draws a fresh random nonce, has the
 * private encrypt seal the text, and puts the nonce in front of the result. The public decrypt
 * splits that layout apart and hands the pieces to the private decrypt. Both public methods catch
 * failures, print the stack trace and return null.
 */
package com.sydador.siteanalytics2_0.encryption

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class DataEncryptor(private val secretKey: String) {

    companion object {
        private const val ENCRYPT_ALGO: String = "AES/GCM/NoPadding"
        /**
         * Because of this length, doFinal adds a 16-byte authentication tag to every ciphertext,
         * and decryption checks that tag.
         */
        private const val TAG_LENGTH_BIT: Int = 128 // must be one of {128, 120, 112, 104, 96}
        private const val IV_LENGTH_BYTE: Int = 16
        private val UTF_8: Charset = StandardCharsets.UTF_8
    }

    fun encrypt(textToEncrypt: String?): String? {
        val randomNonce = getRandomNonce()
        try {
            // A null input fails the !! here, inside the try, so it ends as a null return like any
            // other failure.
            val cipherText = encrypt(textToEncrypt!!, getAESKeyFromPassword(secretKey), randomNonce)

            val baos = ByteArrayOutputStream()
            baos.write(randomNonce)
            baos.write(cipherText)
            // The output is the nonce followed by the ciphertext and tag; for "hello" that is 16 +
            // 5 + 16 = 37 bytes, which NO_WRAP Base64 writes as 52 characters on a single line.
            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun decrypt(encrypted: String?): String? {
        val encryptedArray = Base64.decode(encrypted, Base64.NO_WRAP)
        // The first IV_LENGTH_BYTE bytes are the nonce, in the order encrypt wrote them, and the
        // remaining bytes are the ciphertext plus tag.
        val nonce = Arrays.copyOfRange(encryptedArray, 0, IV_LENGTH_BYTE)
        val cipherBytes = Arrays.copyOfRange(encryptedArray, IV_LENGTH_BYTE, encryptedArray.size)
        try {
            return decrypt(cipherBytes, getAESKeyFromPassword(secretKey), nonce)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun encrypt(pText: String, secret: SecretKey, iv: ByteArray): ByteArray {
        val cipher: Cipher = Cipher.getInstance(ENCRYPT_ALGO)
        val gcmParameterSpec = GCMParameterSpec(TAG_LENGTH_BIT, iv)
        cipher.init(Cipher.ENCRYPT_MODE, secret, gcmParameterSpec)

        val plainText: ByteArray = pText.toByteArray(StandardCharsets.UTF_8)
        return cipher.doFinal(plainText)
    }

    /**
     * Decrypts cText with AES/GCM/NoPadding using the given key and IV.
     */

    private fun decrypt(cText: ByteArray, secret: SecretKey, iv: ByteArray): String {
        val cipher = Cipher.getInstance(ENCRYPT_ALGO)
        cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(TAG_LENGTH_BIT, iv))

        // doFinal throws if the tag does not match the key, nonce and bytes, so altered input
        // gives no text.
        val plainText = cipher.doFinal(cText)
        return String(plainText, UTF_8)
    }

    private fun getRandomNonce(): ByteArray {
        val nonce = ByteArray(IV_LENGTH_BYTE)
        SecureRandom().nextBytes(nonce)
        return nonce
    }

    private fun getAESKeyFromPassword(password: String): SecretKey {
        val passwordBytes = password.toByteArray(StandardCharsets.UTF_8)
        // AES accepts only 16-, 24- or 32-byte keys, so the secret must encode to one of those
        // lengths; any other length makes cipher init throw, and the public methods turn that into
        // null.
        return SecretKeySpec(passwordBytes, "AES")
    }

}

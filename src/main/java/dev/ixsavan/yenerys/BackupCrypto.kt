package dev.ixsavan.yenerys

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Passphrase encryption of backups: a PBKDF2 key and AES-GCM, after a header that marks the file
 * as encrypted, then the salt and the nonce. A wrong passphrase or a changed byte fails the
 * GCM tag check and throws.
 */
object BackupCrypto {
    private val header = "YENERYS-ENC1".toByteArray()
    private const val SALT = 16
    private const val NONCE = 12
    private val random = SecureRandom()

    fun encrypted(bytes: ByteArray) = bytes.size > header.size && bytes.copyOf(header.size).contentEquals(header)

    fun encrypt(data: ByteArray, password: CharArray): ByteArray {
        val salt = ByteArray(SALT).also(random::nextBytes)
        val nonce = ByteArray(NONCE).also(random::nextBytes)
        return header + salt + nonce + cipher(Cipher.ENCRYPT_MODE, password, salt, nonce).doFinal(data)
    }

    fun decrypt(bytes: ByteArray, password: CharArray): ByteArray {
        require(encrypted(bytes) && bytes.size > header.size + SALT + NONCE) { "Not an encrypted backup." }
        val salt = bytes.copyOfRange(header.size, header.size + SALT)
        val nonce = bytes.copyOfRange(header.size + SALT, header.size + SALT + NONCE)
        return cipher(Cipher.DECRYPT_MODE, password, salt, nonce).doFinal(bytes, header.size + SALT + NONCE, bytes.size - header.size - SALT - NONCE)
    }

    private fun cipher(mode: Int, password: CharArray, salt: ByteArray, nonce: ByteArray): Cipher {
        val spec = PBEKeySpec(password, salt, 120_000, 256)
        val key = try { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded } finally { spec.clearPassword() }
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }
    }
}

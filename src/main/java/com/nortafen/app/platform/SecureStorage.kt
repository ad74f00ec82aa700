/*
 * Encrypts string values with an AES-256-GCM key kept in the Android Keystore and stores them
 * Base64-encoded in a private SharedPreferences file. put and get both obtain the key through
 * secretKey, which creates it on first use, so the first call of either may generate the key. Each
 * stored value carries its own IV in front of the ciphertext, so get can rebuild the GCM
 * parameters without any other saved state.
 */
package com.nortafen.app.platform

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import java.security.KeyStore

/**
 * 基于 Android Keystore 的加解密持久化：用 AES-GCM + 设备内主密钥加密后存入
 * SharedPreferences。Keystore 不可用或解密失败时静默返回 null，put 失败时静默忽略。
 */
object SecureStorage {
    private const val PREF = "nortafen_secure"
    private const val KEY_ALIAS = "nortafen_secure_v1"
    private const val TRANSFORM = "AES/GCM/NoPadding"
    /**
     * Must match the tag length produced on encryption, or doFinal in get fails authentication and
     * get returns null.
     */
    private const val TAG_BITS = 128

    private fun prefs(): SharedPreferences =
        AndroidPlatform.appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Returns the key stored under KEY_ALIAS, or generates one there when that entry is missing or
     * is not a secret key; any Keystore exception yields null.
     */
    private fun secretKey(): SecretKey? = runCatching {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey ?: run {
            val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // Randomized encryption required makes the key reject caller-supplied IVs on encrypt,
            // which is why put lets the cipher pick the IV and then reads it back.
            kg.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            kg.generateKey()
        }
    }.getOrNull()

    fun put(key: String, value: String) {
        val k = secretKey() ?: return
        runCatching {
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(Cipher.ENCRYPT_MODE, k)
            // The IV chosen by the cipher must be saved with the value, since decryption needs the
            // same IV.
            val iv = cipher.iv
            val enc = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // 格式: [ivLen: 1 byte][iv][ciphertext+tag]
            val combined = ByteArray(1 + iv.size + enc.size)
            // For example, a 12-byte IV and a 5-byte value (doFinal adds the 16-byte tag) give 1 +
            // 12 + 21 = 34 bytes.
            combined[0] = iv.size.toByte()
            System.arraycopy(iv, 0, combined, 1, iv.size)
            System.arraycopy(enc, 0, combined, 1 + iv.size, enc.size)
            // Any exception in this block is swallowed, so a failed put leaves the previously
            // stored value in place.
            prefs().edit().putString(key, Base64.encodeToString(combined, Base64.NO_WRAP)).apply()
        }
    }

    fun get(key: String): String? {
        // A missing entry returns null without touching the Keystore.
        val enc = prefs().getString(key, null) ?: return null
        val k = secretKey() ?: return null
        return runCatching {
            val combined = Base64.decode(enc, Base64.NO_WRAP)
            // The first byte tells where the IV ends and the ciphertext plus tag begins.
            val ivLen = combined[0].toInt()
            val iv = combined.copyOfRange(1, 1 + ivLen)
            val enc2 = combined.copyOfRange(1 + ivLen, combined.size)
            val cipher = Cipher.getInstance(TRANSFORM)
            // doFinal checks the GCM tag, so a corrupted value or one sealed with another key
            // throws and get returns null.
            cipher.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(TAG_BITS, iv))
            cipher.doFinal(enc2).toString(Charsets.UTF_8)
        }.getOrNull()
    }

    fun remove(key: String) {
        // Only the stored entry is deleted; the Keystore key stays for later puts.
        prefs().edit().remove(key).apply()
    }
}

/*
 * Registers an in-memory JCA provider named AndroidKeyStore, so code asking for that key store and
 * for an AES key generator runs on the JVM. Both engine classes share the keys map. Generator
 * stores each key it makes under the alias from its KeyGenParameterSpec, and Store looks keys up
 * there. The map lives in an object, so keys stay across tests in one process until deleted.
 */
package com.nortafen.app.platform

import android.app.Application
import android.security.keystore.KeyGenParameterSpec
import androidx.test.core.app.ApplicationProvider
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The JVM has no "AndroidKeyStore" provider (Robolectric does not bring one): an in-memory one with
 * the key store and AES key generator SecureStorage uses.
 */
object TestKeyStore {
    private val keys = HashMap<String, SecretKey>()

    fun install() {
        // Security keeps providers for the whole process, and this check makes repeat calls do
        // nothing.
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "test key store") {
            init {
                // The JCA creates these classes by name through reflection, so they are plain
                // nested classes with no-argument constructors.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        // Like Android's key store, entries need no password.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        /**
         * No certificates are ever kept, so the chain, certificate and date lookups return null.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = Unit
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = Unit
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * KeyStore.load must be called before use; there is nothing to read, so it does nothing.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * 256 unless init supplies a size.
         */
        private var bits = 256
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Android's spec supplies both the alias the key is stored under and its size.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            bits = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey {
            // The AES key comes from the JVM's SunJCE provider and is recorded under the alias
            // before being returned.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(bits) }.generateKey()
            keys[alias] = key
            return key
        }
    }
}

/** Robolectric gives each test a new Application while objects keep their state: points the platform at this one. */
internal fun freshPlatform(): Application {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // Clears AndroidPlatform's private initialized flag so init runs again with this test's
    // Application.
    AndroidPlatform::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    AndroidPlatform.init(app)
    return app
}

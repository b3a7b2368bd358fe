/*
 * Stand-in for the device keystore, on the test class path only: a JCA provider named
 * "AndroidKeyStore" that keeps software EC keys in memory for the run. Like a device without
 * StrongBox it refuses StrongBox keys, and its KeyInfo reports insideSecureHardware false.
 */
package br.com.taldevex.player.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Device keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
        put("KeyFactory.EC", Factory::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { KeyCertificate(it.public) }
        override fun engineAliases(): Enumeration<String> = throw UnsupportedOperationException()
        override fun engineSize() = throw UnsupportedOperationException()
        override fun engineIsKeyEntry(alias: String) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String) = throw UnsupportedOperationException()
        override fun engineGetCreationDate(alias: String) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized" }
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("This device has no StrongBox")
            val software = KeyPairGenerator.getInstance("EC")
            software.initialize(spec.algorithmParameterSpec)
            return software.generateKeyPair().also { keys[spec.keystoreAlias] = it }
        }
    }

    class Factory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val alias = keys.entries.first { it.value.private == key }.key
            return keySpec.cast(
                KeyInfo(
                    alias, false, KeyProperties.ORIGIN_GENERATED, 256, null as Date?, null, null,
                    KeyProperties.PURPOSE_SIGN, arrayOf(), arrayOf(), arrayOf(KeyProperties.DIGEST_SHA256), arrayOf(),
                    false, 0, 0, false, false, false, false, false, false,
                    KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT,
                ),
            )
        }
        override fun engineGeneratePublic(keySpec: KeySpec) = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec) = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key) = throw UnsupportedOperationException()
    }

    /** The public half of a stored key, as KeyStore.getCertificate hands it out. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "Device key certificate"
    }

    companion object {
        private val keys = ConcurrentHashMap<String, KeyPair>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}

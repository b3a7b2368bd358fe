/*
 * Keeps one P-256 signing key pair in Android Keystore as the device identity and signs server
 * challenges with it. Both public methods call ensureKey first, so the pair is created on first
 * use and reused afterwards under the same alias. describe() reports the public key, its SHA-256
 * fingerprint as keyId, and whether it sits in secure hardware. createSessionProof checks a
 * challenge against that keyId and a time window, then signs a fixed claim text.
 */
package br.com.taldevex.player

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class DeviceIdentityManager(private val context: Context) {
    /**
     * Changing this alias creates a new key, which makes every previously reported keyId stop
     * matching.
     */
    private val alias = "fourtv_device_identity_v2"

    fun describe(): JSONObject {
        ensureKey()
        val publicKey = keyStore().getCertificate(alias).publicKey
        val spki = publicKey.encoded
        // keyId is the lowercase hex of SHA-256 over the SPKI bytes: 32 bytes give 64 characters,
        // the form that createSessionProof's regex expects.
        return JSONObject()
            .put("algorithm", "ES256")
            .put("keyId", MessageDigest.getInstance("SHA-256").digest(spki).joinToString("") { "%02x".format(it) })
            .put("publicKeySpkiBase64", Base64.encodeToString(spki, Base64.NO_WRAP))
            .put("hardwareBacked", isHardwareBacked())
    }

    fun createSessionProof(
        challengeId: String, nonce: String, tenantId: String, screenId: String,
        credentialId: String, keyId: String, purpose: String, expiresAtUnixSeconds: Long,
    ): String {
        ensureKey()
        require(purpose == "player-session-v2") { "Unsupported proof purpose" }
        val now = System.currentTimeMillis() / 1000
        // Accepts expiries from 30 s in the past up to 300 s ahead. For example, with now=1000,
        // the values 970 to 1300 pass and 969 or 1301 throw.
        require(expiresAtUnixSeconds <= now + 300 && now - 30 <= expiresAtUnixSeconds) {
            "Challenge outside valid time window"
        }
        require(nonce.length in 32..256) { "Invalid nonce" }
        // Exactly 64 lowercase hex characters, so an uppercase keyId is rejected before the
        // comparison.
        require(keyId.matches(Regex("[a-f0-9]{64}"))) { "Invalid key id" }
        require(keyId == describe().getString("keyId")) { "Challenge key does not match this device" }
        // A verifier must rebuild this exact newline-separated text in this order. GUIDs are
        // normalised to lowercase, and any ID that is not a UUID makes UUID.fromString throw.
        val claims = "fourtv-device-proof-v2\nchallenge:${challengeId.canonicalGuid()}\nnonce:$nonce\n" +
            "tenant:${tenantId.canonicalGuid()}\nscreen:${screenId.canonicalGuid()}\n" +
            "credential:${credentialId.canonicalGuid()}\nkey:$keyId\npurpose:$purpose\n" +
            "expires:$expiresAtUnixSeconds"
        val key = keyStore().getKey(alias, null) as PrivateKey
        // Hashes the UTF-8 claims with SHA-256 and signs them with the keystore key, returning the
        // signature as Base64 without line breaks.
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(claims.toByteArray(StandardCharsets.UTF_8))
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
    }

    private fun ensureKey() {
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            "Android 6.0 or newer is required for device identity V2"
        }
        // An existing key is kept, which keeps keyId stable across calls.
        if (keyStore().containsAlias(alias)) return
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        // Prefer a StrongBox-backed key and fall back to a regular keystore key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Any failure of the StrongBox attempt, such as hardware without StrongBox, is
            // swallowed. onSuccess returns from ensureKey, and otherwise a regular key is made
            // below, whose failure does propagate.
            runCatching { generator.initialize(keySpecification(strongBox = true)); generator.generateKeyPair() }.onSuccess { return }
        }
        generator.initialize(keySpecification(strongBox = false)); generator.generateKeyPair()
    }

    private fun keySpecification(strongBox: Boolean): KeyGenParameterSpec =
        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).apply {
            setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")); setDigests(KeyProperties.DIGEST_SHA256)
            // The key signs without any lock-screen authentication.
            setUserAuthenticationRequired(false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && strongBox) setIsStrongBoxBacked(true)
        }.build()

    /**
     * Each call opens a new handle, and load(null) must run before the AndroidKeyStore instance
     * can be used.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private fun isHardwareBacked(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val key = keyStore().getKey(alias, null)
        // KeyInfo reports whether the private key lives inside secure hardware.
        val info = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore").getKeySpec(key, KeyInfo::class.java)
        return info.isInsideSecureHardware
    }
    private fun String.canonicalGuid(): String =
        UUID.fromString(this).toString().lowercase(Locale.ROOT)
}

package br.com.taldevex.player

import android.util.Base64
import br.com.taldevex.player.media.InternalMediaStorage
import br.com.taldevex.player.media.MediaCachePolicy
import br.com.taldevex.player.media.MediaDownloadDescriptor
import br.com.taldevex.player.media.MediaDownloadManager
import br.com.taldevex.player.media.MediaDownloadResult
import br.com.taldevex.player.media.RemoteMediaResponse
import br.com.taldevex.player.stubs.AndroidKeyStoreStandIn
import br.com.taldevex.player.stubs.MediaServerStandIn
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class MediaAndIdentityTest {
    @get:Rule
    val temporary = TemporaryFolder()
    /**
     * The seed is fixed, so every run uses the same 96 KiB clip, and its SHA-256 is the expected
     * hash.
     */
    private val clip = Random(7).nextBytes(96 * 1024)
    private val clipHash = MediaCachePolicy.sha256Hex(clip)
    private lateinit var server: MediaServerStandIn
    private lateinit var activity: MainActivity
    private lateinit var bridge: NativeSettingsBridge
    /**
     * This is the internal cache directory whose listing the assertions check.
     */
    private val media get() = File(activity.filesDir, "FourTV/media")

    @Before
    fun openThePlayer() {
        AndroidKeyStoreStandIn.install()
        // Registers ample free space for filesDir. A later call with 1,000 blocks shrinks it so
        // that a download is refused.
        freeSpace(blocks = 1 shl 20)
        server = MediaServerStandIn(temporary.newFolder("server").apply { resolve("clip.mp4").writeBytes(clip) })
        server.trustThisServer()
        activity = AndroidHost.launch()
        AndroidHost.finishPage(activity)
        bridge = AndroidHost.bridge(activity)
    }

    @After
    fun stopTheServer() = server.close()

    private fun freeSpace(blocks: Int) = ShadowStatFs.registerStats(AndroidHost.app.filesDir, blocks, blocks, blocks)

    private fun download(key: String, size: Long = clip.size.toLong(), hash: String = clipHash) =
        bridge.downloadMedia(key, "${server.baseUrl}/clip.mp4", size, hash)

    @Test
    fun theDeviceKeyIdentifiesItselfAndSignsSessionProofs() {
        val identity = JSONObject(bridge.describeDevice()!!)
        val spki = Base64.decode(identity.getString("publicKeySpkiBase64"), Base64.NO_WRAP)
        val keyId = identity.getString("keyId")
        assertEquals(MediaCachePolicy.sha256Hex(spki), keyId)
        assertFalse(identity.getBoolean("hardwareBacked"))

        val guid = "0F8FAD5B-D9CB-469F-A165-70867728950E"
        val nonce = "n".repeat(32)
        val expires = System.currentTimeMillis() / 1000 + 120
        val proof = JSONObject(bridge.createSessionProof(guid, nonce, guid, guid, guid, keyId, "player-session-v2", expires)!!)
        val lower = guid.lowercase()
        // The signed text is these nine newline-separated lines, with each GUID lowercased even
        // though it was passed in upper case. The signature must verify as SHA256withECDSA over
        // those bytes.
        val claims = "fourtv-device-proof-v2\nchallenge:$lower\nnonce:$nonce\ntenant:$lower\nscreen:$lower\n" +
            "credential:$lower\nkey:$keyId\npurpose:player-session-v2\nexpires:$expires"
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)))
        verifier.update(claims.toByteArray())
        assertTrue(verifier.verify(Base64.decode(proof.getString("signature"), Base64.NO_WRAP)))
    }

    @Test
    fun challengesOutsideTheRulesAreRefused() {
        val keyId = JSONObject(bridge.describeDevice()!!).getString("keyId")
        val guid = "0f8fad5b-d9cb-469f-a165-70867728950e"
        val now = System.currentTimeMillis() / 1000
        // Each call changes one field of an otherwise valid challenge and returns the refusal
        // text.
        fun refusal(key: String = keyId, purpose: String = "player-session-v2", nonce: String = "n".repeat(32), expires: Long = now + 60) =
            JSONObject(bridge.createSessionProof(guid, nonce, guid, guid, guid, key, purpose, expires)!!).getString("error")
        // A well-formed key id that is not this device's key is refused as foreign. The same key
        // id in upper case is refused as invalid.
        assertEquals("Challenge key does not match this device", refusal(key = "a".repeat(64)))
        assertEquals("Invalid key id", refusal(key = keyId.uppercase()))
        // An expiry 400 s ahead or 60 s in the past is outside the window, while 60 s and 120 s
        // ahead are accepted.
        assertEquals("Challenge outside valid time window", refusal(expires = now + 400))
        assertEquals("Challenge outside valid time window", refusal(expires = now - 60))
        // A nonce of 31 characters is refused, and 32 characters pass.
        assertEquals("Invalid nonce", refusal(nonce = "n".repeat(31)))
        assertEquals("Unsupported proof purpose", refusal(purpose = "admin"))
    }

    @Test
    fun mediaDownloadsOnceIsKeptAndPruned() {
        assertEquals("Downloaded", download("clip.mp4"))
        // A second request for a stored key is reported as AlreadyAvailable and is not fetched
        // again.
        assertEquals("AlreadyAvailable", download("clip.mp4"))
        assertEquals("Downloaded", download("spare.mp4"))
        // Prune removes every cached key that is not in the JSON array.
        assertTrue(bridge.pruneMedia("[\"clip.mp4\"]"))
        assertEquals(setOf("clip.mp4"), media.list()!!.toSet())
        assertArrayEquals(clip, File(media, "clip.mp4").readBytes())
    }

    @Test
    fun downloadsResumeWithRangeAndRefuseWhatDoesNotMatchOrFit() {
        // A 40,000-byte partial file should make the download ask for "bytes=40000-" and finish as
        // the complete file.
        File(media.apply { mkdirs() }, "resumed.mp4.part").writeBytes(clip.copyOf(40_000))
        assertEquals("Downloaded", download("resumed.mp4"))
        assertEquals("bytes=40000-", server.requestedRanges.last())
        assertArrayEquals(clip, File(media, "resumed.mp4").readBytes())

        // Downloads with a hash mismatch or a size mismatch fail and leave no file, so only
        // resumed.mp4 remains.
        assertEquals("Failed(reason=Hash mismatch)", download("bad.mp4", hash = "0".repeat(64)))
        assertEquals("Failed(reason=Size mismatch)", download("short.mp4", size = clip.size + 1L))
        assertEquals(setOf("resumed.mp4"), media.list()!!.toSet())

        freeSpace(blocks = 1_000)
        // With 1,000 free blocks the same clip is refused as InsufficientSpace.
        assertEquals("InsufficientSpace", download("big.mp4"))
    }

    @Test
    fun aServerThatIgnoresRangeRewritesThePartialFromZero() {
        val storage = InternalMediaStorage(activity)
        File(media, "whole.mp4.part").writeBytes(clip.copyOf(1_000))
        // The fetcher reports that the range was not honoured, so the 1,000-byte partial must be
        // discarded and the body written from offset zero.
        val manager = MediaDownloadManager(storage) { _, _ -> RemoteMediaResponse(clip.inputStream(), rangeAccepted = false) }
        assertEquals(MediaDownloadResult.Downloaded, manager.download(MediaDownloadDescriptor("whole.mp4", "https://unused", clip.size.toLong(), clipHash)))
        assertArrayEquals(clip, File(media, "whole.mp4").readBytes())
    }

    @Test
    fun cachedMediaIsServedByKeyWithItsMimeType() {
        download("clip.mp4")
        val response = AndroidHost.serve(activity, "https://appassets.androidplatform.net/media/clip.mp4")!!
        assertEquals("video/mp4", response.mimeType)
        assertArrayEquals(clip, response.data.readBytes())
        // An encoded "../" in the key and a key that was never downloaded both give no response.
        assertNull(AndroidHost.serve(activity, "https://appassets.androidplatform.net/media/..%2Fclip.mp4"))
        assertNull(AndroidHost.serve(activity, "https://appassets.androidplatform.net/media/missing.mp4"))
    }
}

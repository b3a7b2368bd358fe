/*
 * Unit tests for the media policy functions: choosing storage, checking space and cleaning cache
 * keys.
 */
package br.com.taldevex.player

import br.com.taldevex.player.media.MediaCachePolicy
import br.com.taldevex.player.media.MediaStorageMode
import br.com.taldevex.player.media.StorageCandidate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaCachePolicyTest {
    @Test
    fun storageFallsBackToInternalUnlessTheRequestedOneIsUsable() {
        val internal = StorageCandidate(MediaStorageMode.INTERNAL, available = true, writable = true)
        val sd = StorageCandidate(MediaStorageMode.SD, available = true, writable = true)
        val readOnlyUsb = StorageCandidate(MediaStorageMode.USB, available = true, writable = false)
        // A requested mode is used only when it is listed, available and writable. AUTOMATIC here
        // gives INTERNAL, and so does a list with no internal candidate.
        assertEquals(MediaStorageMode.SD, MediaCachePolicy.selectStorage(MediaStorageMode.SD, listOf(internal, sd)))
        assertEquals(MediaStorageMode.INTERNAL, MediaCachePolicy.selectStorage(MediaStorageMode.AUTOMATIC, listOf(internal, sd)))
        assertEquals(MediaStorageMode.INTERNAL, MediaCachePolicy.selectStorage(MediaStorageMode.USB, listOf(internal, readOnlyUsb, sd)))
        assertEquals(MediaStorageMode.INTERNAL, MediaCachePolicy.selectStorage(MediaStorageMode.SD, listOf(sd)))
    }

    @Test
    fun spaceMustCoverTheFileAndTheReserve() {
        val mib = 1024L * 1024L
        // 612 MiB passes and one byte less fails, which implies the 100 MiB file plus a default
        // reserve of 512 MiB.
        assertTrue(MediaCachePolicy.hasSpace(612 * mib, 100 * mib))
        assertFalse(MediaCachePolicy.hasSpace(612 * mib - 1, 100 * mib))
        // Unknown free space, a negative file size and a negative reserve are each refused.
        assertFalse(MediaCachePolicy.hasSpace(null, 0))
        assertFalse(MediaCachePolicy.hasSpace(Long.MAX_VALUE, -1))
        assertFalse(MediaCachePolicy.hasSpace(Long.MAX_VALUE, 0, reserveBytes = -1))
    }

    @Test
    fun keysKeepSafeCharactersOnlyAndAtMost120() {
        assertEquals("clip-01_v2.mp4", MediaCachePolicy.safeKey("clip-01_v2.mp4"))
        // Slash, question mark, space and é each become an underscore, and longer keys are cut to
        // 120 characters.
        assertEquals("a_b_c__.mp4", MediaCachePolicy.safeKey("a/b?c é.mp4"))
        assertEquals(120, MediaCachePolicy.safeKey("x".repeat(200)).length)
    }
}

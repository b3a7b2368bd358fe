/*
 * Abstracts one storage location for media. Partial downloads are written per key, then committed
 * to an active file that readers open. Nullable results mean the file is absent.
 */
package br.com.taldevex.player.media

import java.io.InputStream
import java.io.OutputStream

interface LocalMediaStorage {
    val mode: MediaStorageMode
    val description: String
    fun capacity(): StorageCapacity
    /**
     * Zero when no partial file exists.
     */
    fun partialSize(key: String): Long
    fun openPartialOutput(key: String, append: Boolean): OutputStream
    fun openPartialInput(key: String): InputStream?
    fun openActive(key: String): InputStream?
    fun activeSize(key: String): Long?
    fun activeExists(key: String): Boolean
    fun deletePartial(key: String): Boolean
    fun deleteActive(key: String): Boolean
    fun activeKeys(): Set<String>

    /** Promove o arquivo parcial da chave para o arquivo ativo. */
    fun commit(key: String): Boolean
}

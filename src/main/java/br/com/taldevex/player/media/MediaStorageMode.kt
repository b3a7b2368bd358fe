package br.com.taldevex.player.media

/**
 * AUTOMATIC and INTERNAL both resolve to internal storage.
 */
enum class MediaStorageMode { AUTOMATIC, INTERNAL, USB, SD }

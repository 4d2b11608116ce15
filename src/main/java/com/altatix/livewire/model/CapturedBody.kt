/*
 * Holds a captured body's size, kept count, and optional text or base64 content, type and note.
 */
package com.altatix.livewire.model

/** A raw captured body. */
data class CapturedBody(
    val size: Long,
    val kept: Int,
    val text: String? = null,
    val base64: String? = null,
    val contentType: String? = null,
    val note: String? = null,
) {
    companion object {
        /**
         * Zero size and kept count, with every optional field left null.
         */
        val NONE = CapturedBody(size = 0, kept = 0)
    }
}

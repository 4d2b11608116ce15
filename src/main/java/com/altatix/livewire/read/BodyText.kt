package com.altatix.livewire.read

import com.altatix.livewire.model.CapturedBody
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.util.Base64

/** A captured body, as text when it reads as text, else as base64. */
object BodyText {

    private val TEXT_TYPES = listOf("text/", "json", "xml", "javascript", "x-www-form-urlencoded", "graphql", "yaml", "csv")

    /** The body of which [kept] is the start and [total] the whole size, with a note when it was cut or is encoded. */
    fun of(kept: ByteArray, total: Long, contentType: String?, contentEncoding: String?): CapturedBody {
        // A blank or "identity" encoding counts as none. Any other encoding skips decoding, so
        // compressed bytes go out as base64.
        val encoded = contentEncoding?.takeUnless { it.isBlank() || it.equals("identity", ignoreCase = true) }
        val text = if (encoded == null) decode(kept, contentType) else null
        // Both sentences are joined by a space; null when neither applies.
        val note = listOfNotNull(
            "Only the first ${kept.size} of $total bytes were kept.".takeIf { kept.size < total },
            encoded?.let { "The body is $it-encoded, shown as it came." },
        ).joinToString(" ").ifEmpty { null }
        return CapturedBody(
            size = total,
            kept = kept.size,
            text = text,
            base64 = if (text == null) Base64.getEncoder().encodeToString(kept) else null,
            contentType = contentType,
            note = note,
        )
    }

    /** The bytes as text: of a text type in its charset, or of no type when they are clean UTF-8; null otherwise. */
    private fun decode(bytes: ByteArray, contentType: String?): String? {
        val type = contentType?.lowercase()
        // Reads the charset parameter, quotes trimmed: "text/html; charset=\"ISO-8859-1\"" gives
        // ISO-8859-1. A missing or unknown name falls back to UTF-8.
        val charset = type?.substringAfter("charset=", "")?.substringBefore(';')?.trim()?.trim('"')
            ?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
        return when {
            // Substring match, so "application/problem+json" counts as text.
            type != null && TEXT_TYPES.any { it in type } -> String(bytes, charset)
            type != null -> null
            else -> try {
                // The strict decoder throws on malformed UTF-8. A NUL character marks the bytes as
                // binary too.
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString().takeUnless { '\u0000' in it }
            } catch (e: CharacterCodingException) {
                null
            }
        }
    }
}

package com.altatix.livewire.tap

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * A request body as it is read, and the start of it kept for the call to show and to send again.
 */
class TeeInput(private val input: InputStream, private val keep: Int) : InputStream() {
    private val kept = ByteArrayOutputStream()

    /** How many bytes the body had, kept or not. */
    @Volatile var total: Long = 0
        private set

    override fun read(): Int {
        val b = input.read()
        if (b >= 0) {
            // total counts every byte, while only the first keep bytes are kept.
            total++
            if (kept.size() < keep) kept.write(b)
        }
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // At the end of input, -1 is returned, and counts stay as they are.
        val n = input.read(b, off, len)
        if (n > 0) {
            total += n
            // Room is 0 or less once full. For example, with keep 10, 8 kept and 5 read, only 2
            // are written.
            val room = keep - kept.size()
            if (room > 0) kept.write(b, off, minOf(room, n))
        }
        return n
    }

    override fun available(): Int = input.available()

    override fun close() = input.close()

    fun kept(): ByteArray = kept.toByteArray()
}

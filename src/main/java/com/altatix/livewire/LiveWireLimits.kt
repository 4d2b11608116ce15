/*
 * Holds size and count caps with defaults; byte caps are MiB products, e.g. eventBytes is 8 MiB.
 */
package com.altatix.livewire

data class LiveWireLimits(
    val eventBytes: Long = 8 * 1024 * 1024,
    val eventEntries: Int = 20_000,
    val recordBytes: Long = 64 * 1024 * 1024,
    val recordEntries: Int = 5_000,
    val keepBody: Int = 256 * 1024,
    val maxTaps: Int = 8,
)

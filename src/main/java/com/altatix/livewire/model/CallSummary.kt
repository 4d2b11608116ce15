package com.altatix.livewire.model

/** A call's metadata. */
data class CallSummary(
    val id: Long,
    val tap: String,
    val caller: String,
    val door: String,
    val link: String,
    val method: String,
    val path: String,
    val query: String?,
    val route: String,
    val startedAt: Long,
    val status: Int? = null,
    val durationMs: Long? = null,
    val error: String? = null,
    val requestBytes: Long = 0,
    val responseBytes: Long = 0,
    val record: Long? = null,
    val replayOf: Long? = null,
)

package com.altatix.livewire.tap

import com.altatix.livewire.model.CapturedBody
import com.altatix.livewire.model.Header

/**
 * Everything learned about one completed call, as the client transport taps deliver it. [target] is
 * the service the call went to; [error] is the client-side failure, if any. [rawRequest] is the
 * request as it went on the wire.
 */
data class CallOutcome(
    val target: String,
    val requestHeaders: List<Header>,
    val requestBody: CapturedBody,
    val rawRequest: ByteArray,
    val status: Int?,
    val responseHeaders: List<Header>,
    val responseBody: CapturedBody,
    val error: String?,
    val durationMs: Long,
)

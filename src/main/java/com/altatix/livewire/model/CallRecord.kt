package com.altatix.livewire.model

/** One captured call: the summary, the caller, the target, and both sides' headers and bodies. */
data class CallRecord(
    val call: CallSummary,
    val caller: Caller,
    val target: String,
    val requestHeaders: List<Header>,
    val requestBody: CapturedBody,
    val responseHeaders: List<Header>,
    val responseBody: CapturedBody,
)

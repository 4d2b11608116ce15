package com.altatix.livewire.model

/** Who's behind a call. */
data class Caller(
    val id: String,
    val name: String,
    val kind: String,
    val platform: String?,
    val exact: Boolean,
    val why: String,
    val guess: String? = null,
)

package com.altatix.livewire.front

/** Everything a process needs in order to start: its arguments, command and environment. */
data class Launch(
    val args: List<String>,
    val command: String?,
    val env: Map<String, String>,
)

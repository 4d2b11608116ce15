/*
 * Target defaults to empty, and name, port and caller default to null.
 */
package com.altatix.livewire.model

data class TapRequest(
    val target: String = "",
    val name: String? = null,
    val port: Int? = null,
    val caller: String? = null,
)

/*
 * One tap as a value: deployable defaults to null, while auto and front default to false.
 */
package com.altatix.livewire.model

data class TapView(
    val id: String,
    val name: String,
    val target: String,
    val port: Int,
    val url: String,
    val caller: String?,
    val openedAt: Long,
    val deployable: String? = null,
    val auto: Boolean = false,
    val front: Boolean = false,
)

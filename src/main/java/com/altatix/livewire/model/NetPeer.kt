/*
 * Describes a peer by id, name and role; the product is optional and the ports default to an empty
 * list.
 */
package com.altatix.livewire.model

data class NetPeer(
    val id: String,
    val name: String,
    val role: Role,
    val product: String? = null,
    val ports: List<Int> = emptyList(),
)

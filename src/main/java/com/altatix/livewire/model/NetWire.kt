/*
 * Joins a from id to a to id under its own id, with a connections count.
 */
package com.altatix.livewire.model

data class NetWire(val id: String, val from: String, val to: String, val connections: Int)

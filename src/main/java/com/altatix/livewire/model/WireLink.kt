/*
 * Value type that pairs a link id with its caller and door.
 */
package com.altatix.livewire.model

data class WireLink(val id: String, val caller: String, val door: String)

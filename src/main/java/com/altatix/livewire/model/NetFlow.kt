/*
 * Holds the sent and received counts for one link, stamped with an at value.
 */
package com.altatix.livewire.model

data class NetFlow(val link: String, val sent: Long, val received: Long, val at: Long)

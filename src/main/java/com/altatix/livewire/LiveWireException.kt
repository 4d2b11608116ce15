/*
 * Unchecked exception pairing an integer status with its message.
 */
package com.altatix.livewire

class LiveWireException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)

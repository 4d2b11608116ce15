package com.altatix.livewire

/** The wall clock, in epoch milliseconds. */
object DefaultLiveWireClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

/*
 * Combines the write, tap-control and history interfaces into one closeable handle.
 */
package com.altatix.livewire

import com.altatix.livewire.model.WireBoard

interface LiveWire : Landscape, TapControl, CallHistory, AutoCloseable {
    fun board(): WireBoard
}

/*
 * Declares suspend operations to open a tap from a request and close one by id.
 */
package com.altatix.livewire

import com.altatix.livewire.model.TapRequest
import com.altatix.livewire.model.TapView

/** Front control plane: open/close taps. */
interface TapControl {
    suspend fun open(request: TapRequest): TapView
    suspend fun close(id: String): List<TapView>?
}

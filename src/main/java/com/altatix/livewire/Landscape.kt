/*
 * Declares the write side: fingerprint matching, traffic snapshots and deployable registration.
 */
package com.altatix.livewire

import com.altatix.livewire.model.Deployable
import com.altatix.livewire.model.NetFlow
import com.altatix.livewire.model.NetPeer
import com.altatix.livewire.model.NetWire
import com.altatix.livewire.model.WireBoard

/** Writes: fingerprints, traffic, deployables. */
interface Landscape {
    fun match(guess: String, deployable: String?): WireBoard
    fun traffic(peers: List<NetPeer>, wires: List<NetWire>, flows: List<NetFlow>)
    /**
     * This is the only suspending write here, so it must be called from a coroutine.
     */
    suspend fun known(deployables: List<Deployable>)
}

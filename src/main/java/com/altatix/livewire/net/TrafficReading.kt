package com.altatix.livewire.net

import com.altatix.livewire.model.NetFlow
import com.altatix.livewire.model.NetPeer
import com.altatix.livewire.model.NetWire

/**
 * One reading of the traffic graph: its peers, wires and flows.
 */
data class TrafficReading(
    val peers: List<NetPeer>,
    val wires: List<NetWire>,
    val flows: List<NetFlow>,
)

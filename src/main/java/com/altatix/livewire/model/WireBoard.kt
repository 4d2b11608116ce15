/*
 * Immutable snapshot holding a version number, several item lists and a Scene, with no defaults
 * for any field.
 */
package com.altatix.livewire.model

import com.altatix.scene.model.Scene

data class WireBoard(
    val version: Long,
    val taps: List<TapView>,
    val callers: List<Caller>,
    val doors: List<Door>,
    val links: List<WireLink>,
    val deployables: List<Deployable>,
    val peers: List<NetPeer>,
    val wires: List<NetWire>,
    val scene: Scene,
)

/*
 * Keeps an immutable snapshot of taps, callers, doors, links, deployables and network peers and
 * wires, with a version number. Change methods return copies, and most raise the version by one;
 * several return this same instance when nothing changed. Door and link ids share the made
 * counter, and board() packs the snapshot together with a scene built from the same lists.
 */
package com.altatix.livewire.board

import com.altatix.livewire.model.Caller
import com.altatix.livewire.model.Deployable
import com.altatix.livewire.model.Door
import com.altatix.livewire.model.NetPeer
import com.altatix.livewire.model.NetWire
import com.altatix.livewire.model.TapView
import com.altatix.livewire.model.WireBoard
import com.altatix.livewire.model.WireLink
import com.altatix.livewire.scene.WireScenes

internal data class Topology(
  val version: Long = 0,
  val taps: List<TapView> = emptyList(),
  val callers: List<Caller> = emptyList(),
  val doors: List<Door> = emptyList(),
  val links: List<WireLink> = emptyList(),
  val deployables: List<Deployable> = emptyList(),
  val peers: List<NetPeer> = emptyList(),
  val wires: List<NetWire> = emptyList(),
  val made: Long = 0, // generated door/link ids, monotonic
) {
  fun board(): WireBoard = WireBoard(
    version,
    taps,
    callers,
    doors,
    links,
    deployables,
    peers,
    wires,
    WireScenes.scene(taps, deployables, callers, doors, links, peers, wires),
  )

  /**
   * The version rises only when the peers differ or the wire ids differ in value or order; wires
   * with the same ids but new contents are swapped in without a new version.
   */
  fun withNet(peers: List<NetPeer>, wires: List<NetWire>): Topology =
    if (peers == this.peers && wires.map { it.id } == this.wires.map { it.id }) {
      if (wires == this.wires) this else copy(wires = wires)
    } else {
      copy(version = version + 1, peers = peers, wires = wires)
    }

  fun door(tap: String, method: String, route: String): Door? =
    doors.firstOrNull { it.tap == tap && it.method == method && it.route == route }

  fun link(caller: String, door: String): WireLink? =
    links.firstOrNull { it.caller == caller && it.door == door }

  /** Applies one sighting; unchanged sightings keep the version. */
  fun seen(tap: String, caller: Caller, method: String, route: String): Topology {
    var next = this
    var made = made
    val known = next.callers.firstOrNull { it.id == caller.id }
    if (known == null) {
      next = next.copy(callers = next.callers + caller)
    } else if (known != caller && (caller.exact || !known.exact)) {
      // A non-exact sighting never replaces an exact one.
      next = next.copy(
        callers = next.callers.map { if (it.id == caller.id) caller else it },
      )
    }
    val door = next.door(tap, method, route) ?: Door(
      id = "door${++made}",
      tap = tap,
      method = method,
      route = route,
    ).also { next = next.copy(doors = next.doors + it) }
    if (next.link(caller.id, door.id) == null) {
      next = next.copy(
        links = next.links + WireLink("link${++made}", caller.id, door.id),
      )
    }
    // Copies are made only on a change, so identity here means the sighting changed nothing and
    // the version stays.
    if (next === this) return this
    return next.copy(version = version + 1, made = made)
  }

  /** Renames the `run:<id>` callers after the current deployables with that id. */
  fun withDeployables(now: List<Deployable>): Topology {
    if (now == deployables) return this
    // A deployable with id 7 and name api renames the caller run:7 to api, while callers with
    // other ids keep their names.
    val names = now.associate { "run:${it.id}" to it.name }
    return copy(
      version = version + 1,
      deployables = now,
      callers = callers.map { caller ->
        val current = names[caller.id]
        if (current != null && current != caller.name) caller.copy(name = current) else caller
      },
    )
  }

  /** Rebinds the callers guessed as [key] (and their links) to [to], then keeps [to]. */
  fun rematched(key: String, to: Caller): Topology {
    val victims = callers
      .filter { it.guess == key && it.id != to.id }
      .map { it.id }
      .toSet()
    // With no victims nothing changes, even if to is not yet among the callers.
    if (victims.isEmpty()) return this
    return copy(
      version = version + 1,
      callers = callers.filter { it.id !in victims && it.id != to.id } + to,
      links = links
        .map { if (it.caller in victims) it.copy(caller = to.id) else it }
        .distinctBy { it.caller to it.door },
    )
  }

  fun withTapName(id: String, name: String): Topology =
    copy(version = version + 1, taps = taps.map { if (it.id == id) it.copy(name = name) else it })

  fun withTap(tap: TapView): Topology =
    copy(version = version + 1, taps = taps + tap)

  /** Removes the tap with its doors and links, and the callers left without links. */
  fun withoutTap(id: String): Topology {
    val kept = doors.filterNot { it.tap == id }
    val gone = doors.filter { it.tap == id }.map { it.id }.toSet()
    val links = links.filterNot { it.door in gone }
    return copy(
      version = version + 1,
      taps = taps.filterNot { it.id == id },
      doors = kept,
      links = links,
      callers = callers.filter { caller -> links.any { it.caller == caller.id } },
    )
  }

  /**
   * Taps, deployables, peers, wires and the made counter survive, so new door and link ids never
   * repeat earlier ones.
   */
  fun cleared() = copy(version = version + 1, callers = emptyList(), doors = emptyList(), links = emptyList())
}

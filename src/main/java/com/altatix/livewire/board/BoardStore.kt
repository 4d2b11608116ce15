package com.altatix.livewire.board

import com.altatix.livewire.journal.WireJournal
import com.altatix.livewire.model.WireBoard
import com.altatix.livewire.model.WireEvent
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Owns the wire board.
 *
 * The topology lives in a [StateFlow] so every change is atomic (a `compareAndSet` loop), and every
 * newer version applied to it is told to the journal as one event carrying the full board.
 */
internal class BoardStore(private val journal: WireJournal) {

    /**
     * Every change goes through a compare-and-set on this value, so the lambda given to change
     * never sees a half-applied topology.
     */
    private val topology = MutableStateFlow(Topology())

    // The highest version already told, so a stale change cannot overwrite a newer board and an
    // already-told version is never told twice.
    private val told = AtomicLong(-1)

    /**
     * This tells the starting board before any change. Because told starts at -1, any starting
     * version of zero or more is told.
     */
    init {
        tell(topology.value)
    }

    /** The current topology. */
    val now: Topology
        get() = topology.value

    /** The current board, in wire terms. */
    fun board(): WireBoard = topology.value.board()

    /** Applies [change] to the topology atomically, then tells the new board to the journal. */
    fun change(change: (Topology) -> Topology): Topology {
        var next: Topology
        do {
            val current = topology.value
            // The change function runs again whenever another thread wins the race, so it must
            // have no side effects.
            next = change(current)
        } while (!topology.compareAndSet(current, next))
        return tell(next)
    }

    /** Tells [updated]'s board to the journal, once, and hands the topology back to chain on. */
    private fun tell(updated: Topology): Topology {
        // The version is claimed before the journal is told. A change that loses to a newer
        // version returns untold, so boards reach the journal at most once each.
        while (true) {
            val highest = told.get()
            if (updated.version <= highest) return updated
            if (told.compareAndSet(highest, updated.version)) break
        }
        val board = updated.board()
        // For 3 blocks and 2 links the size is 2048 + 3×400 + 2×200 = 3648 bytes.
        journal.tell(
            WireEvent(WireEvent.BOARD, board),
            bytes = TELL_BASELINE + TELL_PER_BLOCK * board.scene.blocks.size + TELL_PER_LINK * board.scene.links.size,
        )
        return updated
    }

    private companion object {
        const val TELL_BASELINE = 2_048L
        const val TELL_PER_BLOCK = 400
        const val TELL_PER_LINK = 200
    }
}

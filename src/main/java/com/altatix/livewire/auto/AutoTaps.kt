package com.altatix.livewire.auto

import com.altatix.livewire.model.Deployable
import com.altatix.livewire.model.Role
import com.altatix.livewire.model.TapView
import com.altatix.livewire.tap.TapTargets

/**
 * Pure reconciliation of auto-taps against the current run. Every API
 * deployable with an app URL, whose run is not declined, should have a
 * tap: a stranded auto tap (deployable gone or target changed) closes;
 * a name change renames it; a deployable without a tap gets one opened.
 *
 * Manual taps are never closed or renamed.
 */
object AutoTaps {

    fun plan(
        deployables: List<Deployable>,
        taps: List<TapView>,
        declined: Set<String>,
    ): TapPlan {
        val wanted = deployables.filter {
            it.role == Role.API && it.appUrl != null && it.run !in declined
        }
        val close = ArrayList<String>()
        val rename = LinkedHashMap<String, String>()
        for (tap in taps.filter { it.auto }) {
            val match = wanted.find { it.id == tap.deployable }
            // appUrl!! cannot throw: wanted keeps only deployables with an app URL. A target
            // TapTargets rejects becomes null here instead of throwing.
            val sameTarget = match?.let {
                runCatching { TapTargets.of(it.appUrl!!) }.getOrNull() == tap.target &&
                    // A front tap's `port` is the service door; a door
                    // change must reopen, not rename.
                    (!tap.front || it.door == tap.port)
            } ?: false
            // Close wins over rename, so a changed target reopens under the current name.
            when {
                !sameTarget -> close.add(tap.id)
                match != null && match.name != tap.name -> rename[tap.id] = match.name
            }
        }
        // Manual taps stay in surviving, so a deployable they cover gets no auto tap.
        val surviving = taps.filter { it.id !in close }
        val open = wanted.filter { d -> surviving.none { it.deployable == d.id } }
        return TapPlan(close, rename, open)
    }
}

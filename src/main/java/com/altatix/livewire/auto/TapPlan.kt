/*
 * Holds AutoTaps.plan output: ids to close, id-to-name renames, and deployables to open.
 */
package com.altatix.livewire.auto

import com.altatix.livewire.model.Deployable

data class TapPlan(
    val close: List<String>,
    val rename: Map<String, String>,
    val open: List<Deployable>,
)

/*
 * Holds a replay outcome, where the status may be null and the error defaults to null.
 */
package com.altatix.livewire.model

data class ReplayResult(val status: Int?, val error: String? = null)

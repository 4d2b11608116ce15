/*
 * Carries a type string, with named constants below, plus board, call and traffic payloads that
 * default to null.
 */
package com.altatix.livewire.model

data class WireEvent(
    val type: String,
    val board: WireBoard? = null,
    val call: CallSummary? = null,
    val traffic: List<NetFlow>? = null,
) {
    companion object {
        const val BOARD = "board"
        const val STARTED = "started"
        const val ENDED = "ended"
        const val CLEARED = "cleared"
        const val TRAFFIC = "traffic"
    }
}

package com.altatix.livewire.net

/**
 * What a run owns: its pids and the ports it listens on.
 */
data class RunSockets(val pids: Set<Long>, val ports: List<Int>) {
    companion object {
        /**
         * Shared empty value for a run that owns no pids or ports.
         */
        val NONE = RunSockets(emptySet(), emptyList())
    }
}

package com.altatix.livewire.net

/**
 * Maps a run (its pid, working directory and start time) to the pids and ports it owns.
 */
fun interface RunSocketSource {
    /**
     * pid may be null; cwd and startedAt still identify the run.
     */
    fun of(pid: Long?, cwd: String, startedAt: Long): RunSockets
}

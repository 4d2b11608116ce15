package com.altatix.livewire.front

/**
 * Rewrites a process's launch so that the port it listens on changes from [from] to [to].
 */
interface PortRewrite {
    /**
     * The result feeds the next rewrite, so it must keep every field it does not change.
     */
    fun rewrite(launch: Launch, from: Int, to: Int): Launch
}

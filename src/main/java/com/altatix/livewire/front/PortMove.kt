package com.altatix.livewire.front

/**
 * Changes a port on paper.
 *
 * A pure function over strings: each rewrite is applied in turn to the launch, the output of one feeding
 * the next.
 */
class PortMove(private val rewrites: List<PortRewrite>) {

    /** Everything [launch] would need set to serve [to], where it was serving [from]. */
    fun move(launch: Launch, from: Int, to: Int): Launch =
        rewrites.fold(launch) { moved, rewrite -> rewrite.rewrite(moved, from, to) }

    /**
     * The two default rewrites touch different fields of Launch, so swapping their order gives the
     * same result.
     */
    companion object {
        // Arguments and command first, then the environment.
        val DEFAULT = PortMove(listOf(CommandPortRewrite, EnvironmentPortRewrite.COMMON))

        /**
         * Even when from equals to, each common name not yet set is added to the environment.
         */
        fun move(args: List<String>, command: String?, env: Map<String, String>, from: Int, to: Int): Launch =
            DEFAULT.move(Launch(args, command, env), from, to)
    }
}

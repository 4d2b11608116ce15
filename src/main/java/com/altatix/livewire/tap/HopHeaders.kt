package com.altatix.livewire.tap

/**
 * Which headers may cross the proxy, and in which direction.
 */
object HopHeaders {

    /** Marks a replayed call; its value is the id of the call being replayed. */
    const val REPLAY = "X-Wire-Replay"

    /** Hop-by-hop headers describe one connection only. */
    private val HOP = setOf(
        "connection", "keep-alive", "proxy-connection", "te", "trailer", "transfer-encoding", "upgrade",
    )

    /**
     * `host` travels as X-Forwarded-Host, and only if that was not already set.
     */
    private val REQUEST = HOP + setOf(
        "host",           // the forwarding client rewrites it against the target
        "content-length", // recomputed by the client from the streamed body
        "expect",
        "date", "from", "via", "warning",
        // The tap's own inputs; never forwarded.
        "x-wire-caller", "x-wire-replay",
    )

    /** `date` is dropped too: JDK `HttpServer` stamps every response itself. */
    private val RESPONSE = HOP + setOf("content-length", "date")

    /** True if a request header with this name may be forwarded to the backend. */
    fun request(name: String): Boolean = name.lowercase() !in REQUEST

    /** True if a response header with this name may be relayed; pseudo-headers (`:status`) never are. */
    fun response(name: String): Boolean = !name.startsWith(':') && name.lowercase() !in RESPONSE
}

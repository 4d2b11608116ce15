package com.altatix.livewire.read

import java.net.URI

/** The origin of an address: its scheme, host and port, as a browser sends it in `Origin`. */
object Origins {

    /** Names of this machine's loopback host; they share one origin. */
    private val LOOPBACK = setOf("localhost", "127.0.0.1", "[::1]")

    /** `scheme://host:port` of an http(s) [address], with the default port filled in; null when it has none. */
    fun of(address: String?): String? {
        // An address URI cannot parse gives null rather than throwing.
        val uri = address?.trim()?.let { runCatching { URI(it) }.getOrNull() } ?: return null
        val scheme = uri.scheme?.lowercase()?.takeIf { it == "http" || it == "https" } ?: return null
        val host = uri.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val port = if (uri.port >= 0) uri.port else if (scheme == "https") 443 else 80
        return "$scheme://${if (host in LOOPBACK) "localhost" else host}:$port"
    }
}

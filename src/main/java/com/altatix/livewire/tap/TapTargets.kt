package com.altatix.livewire.tap

import com.altatix.livewire.LiveWireException
import java.net.URI

object TapTargets {
    /** The target an asked address names, as it will be written down once. */
    fun of(asked: String): String {
        val trimmed = asked.trim()
        // A bare number is taken as a port on this machine.
        val text = if (trimmed.matches(Regex("^\\d+$"))) "http://localhost:$trimmed" else trimmed
        val ok = runCatching { URI(text) }.getOrNull()
        if (ok != null && ok.scheme?.lowercase() in setOf("http", "https") && !ok.host.isNullOrEmpty()) {
            return text.trimEnd('/')
        }
        throw LiveWireException(400, "Give the backend's address, such as http://localhost:8080.")
    }

    /** The port 10000 above [target]'s, when [target] names a port and the result is in range. */
    fun beside(target: String): Int? {
        val port = URI(target).port
        // URI gives -1 when no port is named. So 8080 gives 18080, while 60000 and no port give
        // null.
        return (port + 10000).takeIf { port > 0 && it <= 65535 }
    }
}

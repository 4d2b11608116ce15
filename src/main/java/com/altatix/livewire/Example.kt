package com.altatix.livewire

import com.altatix.livewire.model.TapRequest
import com.altatix.livewire.model.WireEvent
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

/**
 * The example: a tap in front of the backend named by the first argument, on the port the second names (else any),
 * and a line for each call as it ends, until it is stopped.
 *
 *     mvn -q compile exec:java -Dexec.args="8000"
 */
fun main(args: Array<String>) = runBlocking {
    val wire = DefaultLiveWire()
    val tap = try {
        // A missing second argument gives null; one that is not a number becomes 0 instead.
        wire.open(TapRequest(target = args.firstOrNull().orEmpty(), port = args.getOrNull(1)?.let { it.toIntOrNull() ?: 0 }))
    } catch (e: LiveWireException) {
        System.err.println(e.message)
        // The shutdown hook is not registered yet, and exitProcess does not return, so the wire is
        // closed by hand first.
        wire.close()
        exitProcess(1)
    }
    println("Tapping ${tap.target} at ${tap.url}")
    Runtime.getRuntime().addShutdownHook(Thread { wire.close() })

    wire.follow(0).collect { page ->
        page.entries.map { it.value }.filter { it.type == WireEvent.ENDED }.forEach { event ->
            val call = event.call!!
            // Falls back to the raw caller id when no caller on the board has it.
            val caller = wire.board().callers.firstOrNull { it.id == call.caller }?.name ?: call.caller
            println("${call.method} ${call.path} -> ${call.status ?: call.error} ($caller)")
        }
    }
}

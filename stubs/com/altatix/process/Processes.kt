// Stand-in for the maker's com.altatix.process, which cannot be had here: written from Live Wire's calls.
package com.altatix.process

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** Starts processes. */
interface Processes {
    fun start(spec: ProcessSpec): Process
}

/** Runs each spec on this machine. */
class LocalProcesses : Processes {
    override fun start(spec: ProcessSpec): Process = ProcessBuilder(spec.command)
        .redirectOutput(if (spec.captureOutput) ProcessBuilder.Redirect.PIPE else ProcessBuilder.Redirect.INHERIT)
        .redirectError(if (spec.quiet) ProcessBuilder.Redirect.DISCARD else ProcessBuilder.Redirect.INHERIT)
        .redirectErrorStream(spec.mergeStderr)
        .start()
}

/** How a call went: [ok] when it ran and exited 0 in time, and what it printed. */
data class ProcessAnswer(val ok: Boolean, val output: String)

/** Runs [spec] and waits for it; a process still running after [timeout] is ended. */
fun Processes.call(spec: ProcessSpec, timeout: Duration): ProcessAnswer {
    val process = start(spec)
    val output = CompletableFuture.supplyAsync { process.inputStream.readAllBytes().toString(Charsets.UTF_8) }
    val done = process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    if (!done) process.destroyForcibly().waitFor()
    return ProcessAnswer(done && process.exitValue() == 0, output.get())
}

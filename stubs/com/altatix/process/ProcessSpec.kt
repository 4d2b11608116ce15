// Stand-in for the maker's com.altatix.process, which cannot be had here: written from Live Wire's calls.
package com.altatix.process

/**
 * A command to run. Its output is kept when [captureOutput], else shown as this process's own; its errors are
 * dropped when [quiet], joined to the output when [mergeStderr], else shown as this process's own.
 */
data class ProcessSpec(
    val command: List<String>,
    val quiet: Boolean = false,
    val captureOutput: Boolean = true,
    val mergeStderr: Boolean = false,
)

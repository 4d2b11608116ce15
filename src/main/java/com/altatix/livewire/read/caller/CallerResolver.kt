package com.altatix.livewire.read.caller

import com.altatix.livewire.model.Caller

/**
 * Turns a request's [CallerEvidence] into a [Caller] by running [CallerRule]s in order
 * until one of them knows.
 *
 *     val caller = CallerResolver.DEFAULT.resolve(evidence)
 */
class CallerResolver(private val rules: List<CallerRule>) {

    /**
     * This throws if every rule returns null, so the last rule must always answer, as USER_AGENT
     * does.
     */
    fun resolve(evidence: CallerEvidence): Caller = rules.firstNotNullOf { it.caller(evidence) }

    companion object {
        /** A resolver running every rule in [CallerRules.ALL]. */
        val DEFAULT = CallerResolver(CallerRules.ALL)
    }
}

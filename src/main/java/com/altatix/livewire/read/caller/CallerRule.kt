package com.altatix.livewire.read.caller

import com.altatix.livewire.model.Caller

/**
 * One way to say who sent a request. The resolver runs rules in order, and the first
 * one to know who the caller is names it.
 *
 * A rule returns null when it cannot tell.
 */
fun interface CallerRule {
    /**
     * Null passes the request to the next rule; any Caller stops the search.
     */
    fun caller(evidence: CallerEvidence): Caller?
}

package com.altatix.livewire.tap

import com.altatix.livewire.model.CallSummary
import com.altatix.livewire.model.Caller

/**
 * What a client transport tap reports to. [started] is called as a call begins and returns its
 * summary; [ended] is called with that summary once the call has finished.
 */
interface CallRecorder {
    /**
     * Record one call as it starts. [replayOf], when set, is the id of the recorded call this one re-runs.
     */
    fun started(caller: Caller, method: String, path: String, query: String?, replayOf: Long?): CallSummary

    /**
     * Takes the summary that started returned for this same call, together with the outcome
     * gathered after it finished.
     */
    fun ended(call: CallSummary, caller: Caller, outcome: CallOutcome)
}

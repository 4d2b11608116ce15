package com.altatix.livewire.read

import com.altatix.livewire.model.Caller
import com.altatix.livewire.model.Deployable
import com.altatix.livewire.read.caller.CallerEvidence

/** Callers named after a runner, and the origins runners are matched by. */
object CallerGuess {

    /** The origin of [address], as [Origins.of] reads it. */
    fun origin(address: String?): String? = Origins.of(address)

    /** The caller [runner] is, for requests of this [kind] and [platform], grouped under [key]. */
    fun of(runner: Deployable, kind: String, platform: String?, exact: Boolean, why: String, key: String): Caller =
        Caller(CallerEvidence.runId(runner.id), runner.name, CallerEvidence.kindOf(runner.role) ?: kind, platform, exact, why, key)
}

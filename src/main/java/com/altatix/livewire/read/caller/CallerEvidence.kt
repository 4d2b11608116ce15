package com.altatix.livewire.read.caller

import com.altatix.livewire.model.Caller
import com.altatix.livewire.model.Deployable
import com.altatix.livewire.model.Role
import com.altatix.livewire.read.UserAgents

/**
 * Everything a [CallerRule] may use to guess who sent a request. [header] reads the
 * request's headers. [matched] maps a caller [key] to the id of the deployable you
 * have already said it is.
 */
class CallerEvidence(
    val header: (String) -> String?,
    val deployables: List<Deployable>,
    val fixed: String? = null,
    val backend: String? = null,
    val matched: Map<String, String> = emptyMap(),
) {
    /** "web", "mobile", "tool", "service" or "unknown" — what the User-Agent says. */
    val kind: String

    /** The platform the User-Agent names, if any. */
    val platform: String?

    /** The group-caller id for this kind of caller. */
    val key: String

    /** The deployables other than the backend being called. */
    val others: List<Deployable> =
        deployables.filterNot { it.name == backend || it.id == backend }

    init {
        // The whole header lookup is passed along with the User-Agent. A missing User-Agent is
        // sorted as an empty string.
        val (kind, platform) = UserAgents.sort(header("User-Agent").orEmpty(), header)
        this.kind = kind
        this.platform = platform
        // This is set after kind and platform because it is built from both. For example, mobile
        // with no platform gives "g:mobile:".
        this.key = key(kind, platform)
    }

    /** This caller is a deployable you know. */
    fun runner(deployable: Deployable, exact: Boolean, why: String): Caller =
        Caller(runId(deployable.id), deployable.name, kindOf(deployable.role) ?: kind, platform, exact, why, key)

    /** This caller is known by name; a deployable of that name is used when there is one. */
    fun named(name: String, why: String): Caller =
        deployables.firstOrNull { it.name == name }?.let { runner(it, exact = true, why = why) }
            ?: Caller("d:$name", name, kind, platform, exact = true, why = why, guess = key)

    companion object {
        /** The key a group of similar requests shares: the same kind and platform. */
        fun key(kind: String, platform: String?): String = "g:$kind:${platform.orEmpty()}"

        // The "run:" prefix keeps deployable ids apart from "g:" group keys and "d:" named
        // callers. Deployable "42" gives "run:42".
        fun runId(deployable: String): String = "run:$deployable"

        /** The kind of caller a deployable looks like, when its role says so. */
        fun kindOf(role: Role): String? = when (role) {
            Role.WEB -> "web"
            Role.MOBILE -> "mobile"
            // Roles with no entry give null, so runner falls back to the User-Agent kind.
            Role.API, Role.WORKER -> "service"
            else -> null
        }
    }
}

package com.altatix.livewire.read.caller

import com.altatix.livewire.model.Caller
import com.altatix.livewire.model.Role
import com.altatix.livewire.read.Origins
import com.altatix.livewire.read.UserAgents

/**
 * How to guess who sent a request, in the order they are run.
 *
 * `USER_AGENT` always answers, so it comes last.
 */
object CallerRules {
    /** The header a caller sets to name itself. */
    const val HEADER = "X-Wire-Caller"

    /** The tap was opened for one named caller. */
    val FIXED: CallerRule = CallerRule { r ->
        r.fixed?.takeIf { it.isNotBlank() }?.let { name ->
            r.named(name, "This tap was opened for $name.")
        }
    }

    /** The caller named itself. */
    val DECLARED: CallerRule = CallerRule { r ->
        r.header(HEADER)?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
            r.named(name, "The request says it is $name (X-Wire-Caller).")
        }
    }

    /**
     * The browser reports where it came from. If that address is some deployable's,
     * that deployable called its own backend. Everything else is left for the rules below.
     */
    val ORIGIN: CallerRule = CallerRule { r ->
        listOf("Origin", "Referer").firstNotNullOfOrNull { name ->
            val origin = Origins.of(r.header(name)) ?: return@firstNotNullOfOrNull null
            // Here others leaves out the backend being called, so a request from the backend's own
            // address is not claimed by this rule. Origin is tried before Referer.
            r.others.firstOrNull { Origins.of(it.appUrl) == origin }
                ?.let { r.runner(it, exact = true, why = "Its $name is ${it.name}'s address, $origin.") }
        }
    }

    /** A caller you have already identified keeps that name for every later request. */
    val MATCHED: CallerRule = CallerRule { r ->
        r.matched[r.key]?.let { id ->
            r.deployables.firstOrNull { it.id == id }
                ?.let { r.runner(it, exact = true, why = "You said ${UserAgents.describe(r.kind, r.platform)} is ${it.name}.") }
        }
    }

    /** When guessing is all there is, the one candidate that fits is the guess. */
    val ONLY_ONE: CallerRule = CallerRule { r ->
        val wanted = when (r.kind) {
            "web" -> Role.WEB
            "mobile" -> Role.MOBILE
            else -> null
        } ?: return@CallerRule null

        // singleOrNull gives null for none or for several matches, so an ambiguous guess falls
        // through to USER_AGENT.
        r.others.filter { it.role == wanted && fits(it.platform, r.platform) }
            .singleOrNull()
            ?.let {
                r.runner(it, exact = false, why = "Guessed: it looks like ${UserAgents.describe(r.kind, r.platform)} and ${it.name} is the only one running.")
            }
    }

    /** The last resort: a group named by what it looks like. */
    val USER_AGENT: CallerRule = CallerRule { r ->
        val name = when (r.kind) {
            "mobile" -> "${r.platform ?: "Mobile"} app"
            "web" -> r.platform ?: "Web page"
            "tool" -> r.platform ?: "Tool"
            "service" -> r.platform ?: "Service"
            else -> "Unknown caller"
        }
        // Only "unknown" gets its own reason; every other kind is described from its User-Agent.
        val why = when (r.kind) {
            "unknown" -> "Nothing in the request says who it is."
            else -> "Guessed from its User-Agent: ${UserAgents.describe(r.kind, r.platform)}."
        }
        // The group key is both the id and the guess, so every request with the same kind and
        // platform becomes one caller.
        Caller(r.key, name, r.kind, r.platform, exact = false, why = why, guess = r.key)
    }

    /** Every rule, in the order they are run. */
    val ALL: List<CallerRule> = listOf(FIXED, DECLARED, ORIGIN, MATCHED, ONLY_ONE, USER_AGENT)

    /**
     * This only rules out the opposite mobile platform. A deployable with no platform fits, and
     * any other caller platform fits everything. Caller platforms are compared as "iOS" and
     * "Android", deployable ones as "ios" and "android".
     */
    private fun fits(deployable: String?, caller: String?) = when (caller) {
        "iOS" -> deployable != "android"
        "Android" -> deployable != "ios"
        else -> true
    }
}

package com.altatix.livewire.front

/**
 * Changes a port wherever the process names it in its environment.
 *
 * Every value equal to the old port (ignoring surrounding whitespace) becomes the new one, and each of
 * [names] not yet set is added with the new port.
 */
class EnvironmentPortRewrite(private val names: List<String>) : PortRewrite {

    override fun rewrite(launch: Launch, from: Int, to: Int): Launch {
        // Whitespace is ignored only for the comparison. A match such as " 80 " is replaced by the
        // bare new port.
        val rewritten = launch.env.mapValues { (_, value) ->
            if (value.trim() == from.toString()) to.toString() else value
        }
        // Names that are already set keep their value unless it equals the old port. Only missing
        // names are added.
        val added = names
            .filterNot { launch.env.containsKey(it) }
            .associateWith { to.toString() }
        return launch.copy(env = rewritten + added)
    }

    companion object {
        /** Common environment variable names for a listen port. */
        val COMMON = EnvironmentPortRewrite(
            listOf(
                "PORT",
                "SERVER_PORT",
                "HTTP_PORT",
                "APP_PORT",
                "QUARKUS_HTTP_PORT",
                "MICRONAUT_SERVER_PORT",
                "FLASK_RUN_PORT",
                "UVICORN_PORT",
                "KTOR_DEPLOYMENT_PORT",
            ),
        )
    }
}

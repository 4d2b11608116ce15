package com.altatix.livewire.front

/**
 * Changes a port wherever the process names it in its arguments or its command.
 *
 * A number counts as the port when no digit or dot comes before it and no digit comes after it, so it is
 * also replaced inside longer strings such as `host:8080/path`.
 */
object CommandPortRewrite : PortRewrite {

    override fun rewrite(launch: Launch, from: Int, to: Int): Launch {
        // With from 80 and to 9000, "host:80/path" becomes "host:9000/path", while "8080" and
        // "1.80" stay unchanged.
        val digits = Regex("(?<![\\d.])$from(?!\\d)")
        fun swap(text: String): String = digits.replace(text, to.toString())
        return launch.copy(args = launch.args.map(::swap), command = launch.command?.let(::swap))
    }
}

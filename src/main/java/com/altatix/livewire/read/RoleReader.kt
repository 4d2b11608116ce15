package com.altatix.livewire.read

import com.altatix.livewire.model.Role

/** The role a runner plays, read from its platform. */
object RoleReader {

    /** "ios" and "android" are mobile apps; a role's own id ("web", "other", …) is that role; any other platform serves an API. */
    fun of(platform: String): Role = when (val name = platform.trim().lowercase()) {
        "ios", "android" -> Role.MOBILE
        else -> Role.of(name) ?: Role.API
    }
}

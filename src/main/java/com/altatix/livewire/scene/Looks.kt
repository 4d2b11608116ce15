/*
 * Picks how a deployable or caller is drawn: a block look (shape, glyph, colour), a logo name, and
 * a colour per HTTP method. A deployable's look starts from its role's look, and the glyph becomes
 * "android" for Android mobiles. A caller's look and logo depend on its kind string.
 */
package com.altatix.livewire.scene

import com.altatix.livewire.model.BlockLook
import com.altatix.livewire.model.Caller
import com.altatix.livewire.model.Deployable
import com.altatix.livewire.model.Role
import com.altatix.livewire.read.Product
import com.altatix.scene.model.BlockShape

/** Shape, pictogram and colour per deployable or caller. */
internal object Looks {

    /**
     * Keys are matched against a deployable's name or a web caller's platform; a name not listed
     * gives a null logo.
     */
    private val BROWSERS = mapOf(
        "Chrome" to "googlechrome",
        "Safari" to "safari",
        "Firefox" to "firefoxbrowser",
        "Brave" to "brave",
        "Arc" to "arc",
    )

    fun of(d: Deployable, caller: Caller? = null): BlockLook {
        val base = d.role.look
        // Either hint is enough: the deployable's lowercase "android" platform or the caller's
        // capitalised "Android".
        val android = d.role == Role.MOBILE && (d.platform == "android" || caller?.platform == "Android")
        return if (android) base.copy(glyph = "android") else base
    }

    fun of(caller: Caller): BlockLook = when (caller.kind) {
        "mobile" -> {
            val base = Role.MOBILE.look
            if (caller.platform == "Android") base.copy(glyph = "android") else base
        }
        "web" -> Role.WEB.look
        "tool" -> BlockLook(BlockShape.DEVICE, "laptop", "yellow")
        "service" -> Role.API.look
        "replay" -> BlockLook(BlockShape.DEVICE, "laptop", "yellow")
        else -> BlockLook(BlockShape.DEVICE, "desktop", "muted")
    }

    /** Choose the logo for a deployable, honoring its platform hint for mobile. */
    fun logo(d: Deployable, caller: Caller? = null): String? = when (d.role) {
        Role.WEB -> BROWSERS[d.name]
        // With neither Android hint, including a null platform, the logo is "apple".
        Role.MOBILE -> if (d.platform == "android" || caller?.platform == "Android") "android" else "apple"
        else -> Product.named(d.product)?.logo
    }

    /** Logo for a client caller — a browser or a phone platform. */
    fun logo(caller: Caller): String? = when (caller.kind) {
        "web" -> BROWSERS[caller.platform]
        "mobile" -> when (caller.platform) {
            "iOS" -> "apple"
            "Android" -> "android"
            else -> null
        }
        else -> null
    }

    /** Colour by HTTP method. */
    fun method(method: String): String = when (method) {
        "GET", "HEAD" -> "blue"
        "POST" -> "green"
        "DELETE" -> "red"
        "PUT", "PATCH" -> "orange"
        else -> "muted"
    }
}

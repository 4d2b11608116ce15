// Stand-in for the maker's com.altatix.scene, which cannot be had here: written from Live Wire's calls.
package com.altatix.scene.script

/** One block of a script: what it is, before it has a look or a place. */
data class ScriptBlock(val id: String, val name: String, val kind: String, val detail: String, val logo: String? = null)

/** A link [from] one block [to] another; [likely] when it is guessed rather than seen. */
data class ScriptLink(
    val from: String,
    val to: String,
    val label: String,
    val id: String,
    val likely: Boolean = false,
    val tone: String? = null,
) {
    /** What tells this link from the others. */
    fun key(): String = id
}

/** A short text pinned to a block. */
data class ScriptTag(val block: String, val text: String, val tone: String, val glyph: String)

/** A bracket drawn around some blocks. */
data class ScriptZone(val id: String, val name: String, val blocks: List<String>, val tone: String)

/** One step of a script: the blocks and zones it shows, its tags, and what it reads. */
data class ScriptStep(val label: String, val blocks: List<String>, val tags: List<ScriptTag>, val zones: List<String>, val reads: String)

/** A scene before it is compiled: its blocks, links, steps and zones. */
data class SceneScript(
    val title: String,
    val subtitle: String,
    val blocks: List<ScriptBlock>,
    val links: List<ScriptLink>,
    val steps: List<ScriptStep>,
    val zones: List<ScriptZone>,
)

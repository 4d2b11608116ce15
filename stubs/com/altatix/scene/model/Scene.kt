// Stand-in for the maker's com.altatix.scene, which cannot be had here: written from Live Wire's calls.
package com.altatix.scene.model

import com.altatix.scene.layout.GridCell
import com.altatix.scene.look.BlockLook
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptZone

/** A block as a viewer draws it: what it is, how it looks, and the cell it stands in. */
data class SceneBlock(val block: ScriptBlock, val look: BlockLook, val cell: GridCell)

/** What a viewer draws: placed blocks, the links between them, the steps and the zones. */
data class Scene(
    val title: String,
    val subtitle: String,
    val blocks: List<SceneBlock>,
    val links: List<ScriptLink>,
    val steps: List<ScriptStep>,
    val zones: List<ScriptZone> = emptyList(),
)

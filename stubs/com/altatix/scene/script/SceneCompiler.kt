// Stand-in for the maker's com.altatix.scene, which cannot be had here: written from Live Wire's calls.
package com.altatix.scene.script

import com.altatix.scene.layout.FixedPlacement
import com.altatix.scene.look.OwnLooks
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneBlock

/** Turns a script into the scene a viewer draws, each block with its look and its cell. */
class SceneCompiler(private val looks: OwnLooks, private val placement: FixedPlacement) {

    /** The scene of [script]: its blocks placed and dressed, its links, steps and zones as they are. */
    fun scene(script: SceneScript): Scene = Scene(
        script.title,
        script.subtitle,
        script.blocks.map { SceneBlock(it, looks.looks.getValue(it.id), placement.cells.getValue(it.id)) },
        script.links,
        script.steps,
        script.zones,
    )
}

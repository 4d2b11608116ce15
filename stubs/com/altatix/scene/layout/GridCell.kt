// Stand-in for the maker's com.altatix.scene, which cannot be had here: written from Live Wire's calls.
package com.altatix.scene.layout

/** A cell of the scene's grid: its column [x] and row [y]. */
data class GridCell(val x: Int, val y: Int)

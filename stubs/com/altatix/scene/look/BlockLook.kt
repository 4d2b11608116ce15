// Stand-in for the maker's com.altatix.scene, which cannot be had here: written from Live Wire's calls.
package com.altatix.scene.look

import com.altatix.scene.model.BlockShape

/** How one block is drawn: its shape, colour, pictogram, and how many cells high. */
data class BlockLook(val shape: BlockShape, val tone: String, val glyph: String, val height: Int)

package com.altatix.livewire.model

import com.altatix.scene.model.BlockShape

/** One block's look: its shape, glyph and tone. */
data class BlockLook(
    val shape: BlockShape,
    val glyph: String,
    val tone: String,
)

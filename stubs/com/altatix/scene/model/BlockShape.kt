// Stand-in for the maker's com.altatix.scene, which cannot be had here: written from Live Wire's calls.
package com.altatix.scene.model

/** The outline a block is drawn with. */
enum class BlockShape { DEVICE, BOX, QUEUE, CYLINDER, STACK, CLOUD, SLAB }

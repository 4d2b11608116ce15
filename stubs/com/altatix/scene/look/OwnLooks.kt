// Stand-in for the maker's com.altatix.scene, which cannot be had here: written from Live Wire's calls.
package com.altatix.scene.look

/** Every block's look, given for its id. */
class OwnLooks(val looks: Map<String, BlockLook>)

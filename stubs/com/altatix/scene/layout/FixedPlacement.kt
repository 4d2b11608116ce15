// Stand-in for the maker's com.altatix.scene, which cannot be had here: written from Live Wire's calls.
package com.altatix.scene.layout

/** Every block stands in the cell given for its id. */
class FixedPlacement(val cells: Map<String, GridCell>)

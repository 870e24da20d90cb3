/*
 * Three-int tile identity whose toString is the map key, so TileKey(3, 5, 2) gives "3/5/2".
 */
package com.zalsalin.app.ui.components

internal data class TileKey(val z: Int, val x: Int, val y: Int) {
    override fun toString(): String = "$z/$x/$y"
}

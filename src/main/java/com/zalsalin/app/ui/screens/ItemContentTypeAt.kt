/*
 * Adapts a per-item content-type function to a lookup by index into a fixed list.
 */
package com.zalsalin.app.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

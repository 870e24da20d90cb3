/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.zalsalin.app.ui.screens

object CategoryListDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

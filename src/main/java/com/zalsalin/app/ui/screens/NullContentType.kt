/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.zalsalin.app.ui.screens

class NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

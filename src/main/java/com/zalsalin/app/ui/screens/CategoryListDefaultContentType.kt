package com.zalsalin.app.ui.screens

/**
 * Every category row reports the same null content type.
 */
object CategoryListDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}

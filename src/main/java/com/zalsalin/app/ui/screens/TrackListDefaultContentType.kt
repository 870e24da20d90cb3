/*
 * Content-type function for tracks that ignores its argument and returns null.
 */
package com.zalsalin.app.ui.screens

public object TrackListDefaultContentType : (Any?) -> Nothing? {
  public override operator fun invoke(item: Any?): Nothing? = null
}

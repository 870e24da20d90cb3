package com.zalsalin.app.ui.screens

/**
 * Every track row reports the same null content type.
 */
public object TrackListDefaultContentType : Function1<Any?, Nothing?> {
  public override operator fun invoke(p1: Any?): Nothing? = null
}

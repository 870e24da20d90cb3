/*
 * Returns the content type that contentType gives for the track at an index.
 */
package com.zalsalin.app.ui.screens

import com.zalsalin.app.data.Track

public class TrackListContentTypeAt(
  public val contentType: (Track) -> Any?,
  public val items: List<Track>,
) : (Int) -> Any? {
  public override operator fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Returns the key that key gives for the track at an index of items.
 */
package com.zalsalin.app.ui.screens

import com.zalsalin.app.data.Track

public class TrackListKeyAt(public val key: (Track) -> Any, public val items: List<Track>) :
    (Int) -> Any {
  public override operator fun invoke(index: Int): Any = key(items[index])
}

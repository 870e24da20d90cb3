/*
 * Draws one track row for a given index of items inside a lazy list item and decides whether that
 * row may be managed. After folding scope and index changes into the change flags, it either skips
 * the item or reads the track. It then computes canManage and remembers two lambdas that pass the
 * track to onOpenTrack and onDeleteTrack. Each lambda is rebuilt only when its callback or the
 * track instance changes. The row then gets the track, the flag and both lambdas.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.zalsalin.app.data.Track

/** The row as a composable lambda; invoke below calls it in its compiled form. */
private val row: @Composable (Track, Boolean, () -> Unit, () -> Unit) -> Unit = { t, m, o, d -> FullMapTrackRow(t, m, o, d) }

/**
 * Renders one track row. Whether the row may be managed is decided here:
 * local tracks, the owner's tracks and any track for an admin.
 */
@OptIn(InternalComposeApi::class)
public class TrackListItemContent(
  public val items: List<Track>,
  public val userId: Long?,
  public val isAdmin: Boolean,
  public val onOpenTrack: (Track) -> Unit,
  public val onDeleteTrack: (Track) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // Unless the caller's flags already say, asks the composer whether scope changed, then index,
    // and records the answers in dirty.
    var dirty = if ((changed and 6) == 0) (if (composer.changed(scope)) 4 else 2) or changed else changed
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // When the composer allows skipping, the whole body is passed over and the row's earlier
    // output stays.
    if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, dirty, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      val track = items[index]
      composer.startReplaceGroup(-1407016145)
      sourceInformation(composer,
          "CN(track)*285@12553L22,286@12620L24,282@12342L333:FullMapScreen.kt#wyl6r2")
      // Example: serverId 5, ownerId 3, userId 7 and isAdmin false give false. The same track with
      // userId 3 gives true.
      val canManage = track.serverId == null || userId == track.ownerId || isAdmin
      sourceInformationMarkerStart(composer, 1755734141, "CC(remember):FullMapScreen.kt#9igjgp")
      // Remembered values are read by position, so the open lambda must stay before the delete
      // lambda on every pass.
      val openChanged = composer.changed(onOpenTrack) or composer.changedInstance(track)
      var onOpen = composer.rememberedValue()
      if (openChanged || onOpen == Composer.Empty) {
        onOpen = { onOpenTrack(track) }
        composer.updateRememberedValue(onOpen)
      }
      @Suppress("UNCHECKED_CAST")
      val onOpenAction = onOpen as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1755736287, "CC(remember):FullMapScreen.kt#9igjgp")
      val deleteChanged = composer.changed(onDeleteTrack) or composer.changedInstance(track)
      var onDelete = composer.rememberedValue()
      if (deleteChanged || onDelete == Composer.Empty) {
        onDelete = { onDeleteTrack(track) }
        composer.updateRememberedValue(onDelete)
      }
      @Suppress("UNCHECKED_CAST")
      val onDeleteAction = onDelete as () -> Unit
      sourceInformationMarkerEnd(composer)
      @Suppress("UNCHECKED_CAST")
      (row as (Track, Boolean, () -> Unit, () -> Unit, Composer, Int) -> Unit)(track, canManage, onOpenAction, onDeleteAction, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
      return
    }
    composer.skipToGroupEnd()
  }
}

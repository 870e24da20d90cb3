/*
 * Draws one category filter chip for a given index of items inside a lazy list item. It records
 * whether scope and index changed, then either skips the item or reads the category. It marks the
 * chip as selected when categoryState holds that category's code, and remembers a click handler
 * for the category. The chip gets the full title, accent colour, selected flag and that handler.
 * categoryState is shared by every chip, so a tap on one chip changes which chip shows as selected
 * on all of them.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import com.zalsalin.app.ui.theme.CategoryIdentity

/** The chip as a composable lambda; invoke below calls it in its compiled form. */
private val chip: @Composable (String, Boolean, Color, () -> Unit) -> Unit = { l, s, a, c -> MapFilterChip(l, s, a, c) }

/**
 * @param items all categories
 * @param categoryState mutable state holding the currently active filter
 */
@OptIn(InternalComposeApi::class)
public class CategoryListItemContent(
  public val items: List<CategoryIdentity>,
  public val categoryState: MutableState<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  public override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // Unless the caller's flags already say, asks the composer whether scope changed, then index,
    // and folds the answers into dirty.
    var dirty = if ((changed and 6) == 0) (if (composer.changed(scope)) 4 else 2) or changed else changed
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // When the composer allows skipping, the body is passed over and the item's earlier output
    // stays as it was.
    if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, dirty, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      val identity = items[index]
      composer.startReplaceGroup(1132133297)
      sourceInformation(composer, "CN(item)*233@10084L61,229@9867L305:FullMapScreen.kt#wyl6r2")
      val selected = categoryState.value == identity.code
      sourceInformationMarkerStart(composer, 1283453118, "CC(remember):FullMapScreen.kt#9igjgp")
      val identityChanged = composer.changedInstance(identity)
      var onClick = composer.rememberedValue()
      // The handler is rebuilt only when the category instance changes or nothing is remembered
      // yet, so the chip keeps the same lambda across recompositions. Example: state "B", tap B
      // gives null; tap C gives "C".
      if (identityChanged || onClick == Composer.Empty) {
        // Tapping the active category again clears the filter
        onClick = { categoryState.value = if (categoryState.value == identity.code) null else identity.code }
        composer.updateRememberedValue(onClick)
      }
      @Suppress("UNCHECKED_CAST")
      val onClickAction = onClick as () -> Unit
      sourceInformationMarkerEnd(composer)
      @Suppress("UNCHECKED_CAST")
      (chip as (String, Boolean, Color, () -> Unit, Composer, Int) -> Unit)(identity.fullTitle, selected, identity.accent, onClickAction, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
      return
    }
    composer.skipToGroupEnd()
  }
}

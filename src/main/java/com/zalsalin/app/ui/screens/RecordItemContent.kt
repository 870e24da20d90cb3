/*
 * Draws one list row as a rounded chip showing the string at the given index of items. Tapping it
 * writes that string into markText, a MutableState passed in from outside, so any composable
 * reading that same state recomposes with the new value.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.zalsalin.app.ui.theme.TrailPalette

class RecordItemContent(
    private val items: List<String>,
    private val palette: TrailPalette,
    private val markText: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list read throws IndexOutOfBoundsException.
        val s = items[index]
        // Quick-text chip: tapping it copies its text into the mark field
        Box(modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(palette.surfaceHigh)
            .clickable(onClick = remember(s) {
                {
                    // The click lambda is remembered with s as its key, so it is rebuilt only when
                    // the row's string changes; if items[index] changes from "A" to "B", the new
                    // lambda writes "B".
                    markText.value = s
                }
            })
            .padding(horizontal = 10.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
            Text(
                text = s,
                style = MaterialTheme.typography.labelSmall,
                color = palette.textSecondary
            )
        }
    }
}

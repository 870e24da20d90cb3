package com.zalsalin.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zalsalin.app.ui.theme.TrailTheme

/**
 * One shared lambda instance; the danger tint is read from the theme each time it composes.
 */
private val deleteIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Delete,
        contentDescription = "Удалить",
        tint = TrailTheme.palette.danger,
    )
}

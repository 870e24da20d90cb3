/*
 * Provides one process-wide tile loader, created lazily under double-checked locking with the
 * application context.
 */
package com.zalsalin.app.ui.components

import android.content.Context

internal object SharedTileLoader {
    @Volatile private var instance: OsmTileLoader? = null

    fun get(context: Context): OsmTileLoader =
        instance ?: synchronized(this) {
            instance ?: OsmTileLoader(context.applicationContext).also { instance = it }
        }
}

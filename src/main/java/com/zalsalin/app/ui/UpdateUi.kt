package com.zalsalin.app.ui

import com.zalsalin.app.data.UpdateInfo
import java.io.File

/**
 * Every default describes the idle state: not checking, nothing found, no error.
 */
data class UpdateUi(
    val checking: Boolean = false,
    val info: UpdateInfo? = null,       // найденное обновление (или null)
    val progress: Float? = null,        // ход загрузки
    val downloaded: File? = null,       // скачанный файл обновления
    val error: String? = null,
    val lastChecked: Long = 0L,
)

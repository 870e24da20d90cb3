package com.zalsalin.app.data

import org.json.JSONObject

/**
 * Данные об обновлении приложения.
 * versionCode — код сборки для сравнения версий.
 * versionName — человекочитаемая версия для показа пользователю.
 * apkUrl — относительный или абсолютный путь к APK на сервере.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    // sha256 — хеш APK (пустая строка, если не задан).
    // releaseNotes — пункты описания обновления.
    val sha256: String = "",
    val releaseNotes: List<String> = emptyList(),

    // size — размер APK (0, если неизвестен).
    // minSupportedVersionCode — минимальный поддерживаемый код сборки.
    // buildType — тип сборки, по умолчанию internal.
    // publishedAt — дата публикации (пустая строка, если неизвестна).
    val size: Long = 0L,
    val minSupportedVersionCode: Int = 0,
    val buildType: String = "internal",
    val publishedAt: String = "",
) {
    companion object {
        /**
         * Missing keys take the constructor defaults. versionCode falls back to 0, and apkUrl
         * falls back to the server's latest APK path.
         */
        fun from(o: JSONObject): UpdateInfo = UpdateInfo(
            versionCode = o.optInt("versionCode", 0),
            versionName = o.optString("versionName", ""),
            apkUrl = o.optString("apkUrl", "/api/app/latest.apk"),
            sha256 = o.optString("sha256", ""),
            releaseNotes = parseStringList(o.opt("releaseNotes")),
            size = o.optLong("size", 0L),
            minSupportedVersionCode = o.optInt("minSupportedVersionCode", 0),
            buildType = o.optString("buildType", "internal"),
            publishedAt = o.optString("publishedAt", ""),
        )
    }
}

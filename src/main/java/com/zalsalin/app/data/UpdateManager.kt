/*
 * Fetches update metadata through ApiClient and keeps it only when its versionCode is above the
 * hardcoded installed code. It downloads the APK into an app-specific updates folder, checking
 * SHA-256 and size, and launches the system package installer. The File returned by download is
 * what install expects. install refuses while RecordingManager reports an active recording, or
 * when the app may not request package installs; in that case openInstallSettings sends the user
 * to the matching system screen.
 */
package com.zalsalin.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

/**
 * Self-update flow:
 *  1. [check] asks the server for the latest app version and decides whether
 *     it has a newer versionCode than installed.
 *  2. [download] streams the .apk into the "updates" directory with progress callbacks.
 *  3. [install] hands the downloaded apk to the system installer via ACTION_VIEW.
 *     This requires "install unknown apps" — we surface that as
 *     a UX-level error so the screen can prompt for the right setting.
 */
class UpdateManager(private val context: Context, private val api: ApiClient) {

    /**
     * Compared with the server's versionCode in check, so a server code of 305 is offered and 304
     * or lower yields null.
     */
    private val currentVersionCode: Int = 304
    private val currentVersionName: String = "3.3.0-internal"
    private val buildTime: String = "2026-10-28 15:43"
    private val gitSha: String = "local"
    private val buildType: String = "release · internal"

    fun getCurrentVersionName(): String = currentVersionName
    fun getCurrentVersionCode(): Int = currentVersionCode
    fun getBuildTime(): String = buildTime
    fun getGitSha(): String = gitSha
    fun getBuildType(): String = buildType

    /**
     * Falls back to internal storage when external app storage is unavailable (null).
     */
    private fun updatesDir(): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "updates")

    /**
     * A null from the API and a version that is not newer both become a successful null, so only a
     * failed Result means the request itself failed.
     */
    suspend fun check(): Result<UpdateInfo?> =
        api.appVersion().mapCatching { info ->
            if (info == null) null
            else if (info.versionCode > currentVersionCode) info else null
        }

    suspend fun download(
        info: UpdateInfo,
        onProgress: (Float, Long, Long) -> Unit,
    ): Result<File> {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "3.4 beta" gives "3.4_beta"; a blank result becomes "build".
        val safe = info.versionName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "build" }
        val target = File(updatesDir(), "ZalsaLin-$safe-${info.versionCode}.apk")
        // A non-empty file from an earlier run is reused when no hash is published or when the
        // hash matches case-insensitively; otherwise it is deleted and fetched again.
        if (target.exists() && target.length() > 0) {
            // already downloaded — verify hash and serve
            if (info.sha256.isBlank() || sha256(target).equals(info.sha256, true))
                return Result.success(target)
            target.delete() // stale broken file
        }
        // Progress is the received fraction clamped to 0..1, so 512 of 2048 bytes reports 0.25;
        // when the total is unknown (t <= 0) it reports 0.
        val file = api.downloadApk(info.apkUrl, target) { p, t ->
            onProgress(if (t > 0) (p.toFloat() / t.toFloat()).coerceIn(0f, 1f) else 0f, p, t)
        }.getOrElse { return Result.failure(it) }
        // A failed hash or size check deletes the file so that a later call cannot reuse it
        // through the early-return path above.
        if (info.sha256.isNotBlank() && !sha256(file).equals(info.sha256, true)) {
            file.delete()
            return Result.failure(IllegalStateException("SHA-256 не совпал — файл повреждён"))
        }
        // Size is checked only when the server reports a positive size.
        if (info.size > 0 && file.length() != info.size) {
            file.delete()
            return Result.failure(IllegalStateException("Размер APK не совпал"))
        }
        return Result.success(file)
    }

    /** Hands off the downloaded APK to the system installer */
    fun install(file: File): Result<Unit> {
        // Never start an install while a recording is active.
        if (RecordingManager.state.value.active) {
            // Checked before the permission test, so an active recording takes precedence over a
            // missing install permission.
            return Result.failure(
                IllegalStateException("Сначала завершите запись — обновление не должно прерывать GPS")
            )
        }
        if (!canInstallPackages()) {
            return Result.failure(InstallPermissionMissing())
        }
        return try {
            // The authority must match a FileProvider configured for this file's location;
            // otherwise getUriForFile throws and the catch returns it as a failure.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
            // NEW_TASK is needed because context may not be an Activity, and the read grant lets
            // the installer open the content URI.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    fun openInstallSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Failures to open the settings screen are silently ignored.
        runCatching { context.startActivity(intent) }
    }

    fun canInstallPackages(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /**
     * A distinct type so the screen can recognise this failure and offer openInstallSettings.
     */
    class InstallPermissionMissing :
        IllegalStateException("Разрешите установку из Trail for All в настройках")

    /**
     * Reads in 64 KiB chunks and returns lowercase hex, which the case-insensitive comparisons in
     * download accept.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            while (input.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}

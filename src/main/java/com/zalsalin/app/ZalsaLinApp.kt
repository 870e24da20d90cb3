/*
 * Creates the low-importance notification channel for active GPS route recording when the process
 * starts, so that notifications posted with CHANNEL_RECORDING have a channel to use.
 */
package com.zalsalin.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class ZalsaLinApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            CHANNEL_RECORDING,
            "Запись трека",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Активная GPS-запись маршрута" }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_RECORDING = "recording"
    }
}

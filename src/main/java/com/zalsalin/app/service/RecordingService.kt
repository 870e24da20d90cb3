/*
 * Keeps GPS capture running for an active recording as a foreground location service that cannot
 * be bound. Every start command reloads RecordingManager's state. The service then stops when
 * nothing is recording or no location permission is granted, removes updates while paused, or
 * otherwise subscribes to the GPS provider on the main looper. Fixes flow to
 * RecordingManager.addPoint. After each fix the poll interval is recomputed from category and
 * speed, so the subscription follows the rider's pace. Provider on and off events set and clear a
 * GPS error.
 */
package com.zalsalin.app.service

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zalsalin.app.ZalsaLinApp
import com.zalsalin.app.data.RecordingManager
import com.zalsalin.app.data.TrackEngine

/**
 * Foreground-сервис записи: держит уведомление и передаёт GPS-фиксы в RecordingManager.addPoint.
 * RecordingManager сначала меняет состояние, затем шлёт действие (START, RESTORE, PAUSE, RESUME,
 * MARK), поэтому сервис следует состоянию: на паузе обновления сняты, иначе запрошены.
 */
class RecordingService : Service() {
    /**
     * Resolved lazily because a service has no usable context until it is attached.
     */
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /** Текущий интервал опроса GPS, 0 — обновления не запрошены. */
    private var intervalMs = 0L

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // location.speed is in m/s; multiplying by 3.6 gives km/h, e.g. 5 m/s becomes 18 km/h.
            RecordingManager.addPoint(this@RecordingService, location.latitude, location.longitude,
                location.speed * 3.6, location.accuracy, location.time)
            // Интервал опроса зависит от скорости: при его смене подписываемся заново.
            val s = RecordingManager.state.value
            // Resubscribing only when the computed interval differs keeps a steady speed from
            // re-registering the listener on every fix.
            if (s.active && !s.paused && TrackEngine.gpsPollIntervalMs(s.category, s.currentSpeedKmh) != intervalMs) requestUpdates()
        }
        // Turning the provider off shows the GPS_OFF message; turning it on again clears it with
        // null.
        override fun onProviderDisabled(provider: String) { RecordingManager.setGpsError(this@RecordingService, GPS_OFF) }
        override fun onProviderEnabled(provider: String) { RecordingManager.setGpsError(this@RecordingService, null) }
        @Deprecated("Вызывается только до Android 10")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ensureLoaded runs before the state is read, so the decision below uses loaded state even
        // when the system restarts the sticky service with a null intent.
        RecordingManager.ensureLoaded(this)
        val state = RecordingManager.state.value
        if (!state.active) { stopSelf(); return START_NOT_STICKY }
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either fine or coarse permission is enough; with neither, the service stops before it
        // ever enters the foreground.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            RecordingManager.setGpsError(this, "Нет доступа к геолокации — разрешите его в настройках")
            stopSelf()
            return START_NOT_STICKY
        }
        // The notification is rebuilt from the current state on every start command, so each
        // RecordingManager action refreshes its paused text and mark count.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // Paused removes the subscription. Running and unsubscribed subscribes. Running and
        // already subscribed keeps the current interval untouched.
        if (state.paused) stopUpdates() else if (intervalMs == 0L) requestUpdates()
        // START_STICKY lets the system recreate the service after it is killed, and the checks
        // above run again then.
        return START_STICKY
    }

    override fun onDestroy() {
        stopUpdates()
        super.onDestroy()
    }

    private fun requestUpdates() {
        // The error is set but the subscription still goes ahead, so a later onProviderEnabled can
        // clear the error and fixes start arriving.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) RecordingManager.setGpsError(this, GPS_OFF)
        val s = RecordingManager.state.value
        intervalMs = TrackEngine.gpsPollIntervalMs(s.category, s.currentSpeedKmh)
        // Removing first leaves exactly one registration of the listener, at the new interval.
        locationManager.removeUpdates(listener)
        // A minimum distance of 0 means only the time interval limits fixes; callbacks arrive on
        // the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0f, listener, Looper.getMainLooper())
    }

    private fun stopUpdates() {
        locationManager.removeUpdates(listener)
        // An interval of 0 marks the service as unsubscribed, which onStartCommand checks before
        // subscribing again.
        intervalMs = 0L
    }

    private fun notification(): Notification {
        val s = RecordingManager.state.value
        return NotificationCompat.Builder(this, ZalsaLinApp.CHANNEL_RECORDING)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Запись маршрута")
            .setContentText(if (s.paused) "На паузе" else "Идёт запись · отметок: ${s.marks.size}")
            .setOngoing(true)
            .build()
    }

    companion object {
        /**
         * startForeground requires a non-zero notification id.
         */
        private const val NOTIFICATION_ID = 1
        private const val GPS_OFF = "GPS выключен — включите геолокацию"
    }
}

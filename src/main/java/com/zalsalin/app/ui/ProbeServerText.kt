/*
 * Probes the server with a one-track request and returns the status or the failure as display
 * text.
 */
package com.zalsalin.app.ui

import java.net.HttpURLConnection
import java.net.URL

fun AppViewModel.probeServerText(): String {
    return try {
        val conn = (URL(store.apiBase.trimEnd('/') + "/api/tracks?status=published&top=1").openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000; readTimeout = 5000
        }
        val code = conn.responseCode; conn.disconnect()
        // Only 2xx counts as reachable; for example, a 404 yields "Ответ HTTP 404".
        if (code in 200..299) "Сервер отвечает · HTTP $code" else "Ответ HTTP $code"
    } catch (e: Exception) { "Нет связи: ${e.message}" }
}

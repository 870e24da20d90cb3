/*
 * Saves a finished track on the device and, when asked, uploads it. The edited copy is stored
 * before any upload, so a draft, a signed-out user or a failed upload still keeps it locally. Each
 * of the three exits clears _saving and calls done.
 */
package com.zalsalin.app.ui

import com.zalsalin.app.data.Track

internal suspend fun AppViewModel.saveFinishedTrackBody(
        title: String,
        tags: List<String>,
        finished: Track,
        descr: String,
        weather: String,
        publish: Boolean,
        done: (Boolean) -> Unit,
    ) {
        // A blank title keeps finished.title, and blank tags are dropped.
        val finalTitle = title.ifBlank { finished.title }
        val cleanTags = tags.filter { it.isNotBlank() }
        val toSave = finished.copy(title = finalTitle, descr = descr, tags = cleanTags, weather = weather)
        store.upsertTrack(toSave)
        refreshLocal()
        if (!publish) {
            _message.value = "Черновик сохранён на устройстве"
            _saving.value = false
            done(true)
            return
        }
        if (_user.value == null) {
            _message.value = "Войдите, чтобы отправить трек сообществу"
            _saving.value = false
            done(false)
            return
        }
        // On success, the uploaded Track returned here overwrites the local entry.
        val result = uploadTrack(toSave)
        result.getOrNull()?.let { uploaded ->
            store.upsertTrack(uploaded)
            refreshLocal()
            // Attempt on the reference track is counted only for non-road categories
            finishedReference()?.takeIf { !it.category.endsWith("_road") }?.serverId?.let { api.addAttempt(it, uploaded.stats.durS) }
            _message.value = "Трек отправлен на проверку"
            refreshFeed()
        }
        result.exceptionOrNull()?.let { error -> _message.value = (error.message ?: "Не удалось отправить трек") + ". Трек сохранён локально — отправьте его после появления связи" }
        _saving.value = false
        // done gets false after a failed upload, even though the local save went through.
        done(result.isSuccess)
    }

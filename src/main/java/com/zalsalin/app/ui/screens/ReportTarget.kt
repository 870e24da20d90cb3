package com.zalsalin.app.ui.screens

/** Состояние диалога жалобы: к чему именно прикрепляем причину. */
data class ReportTarget(
    val type: String,
    val id: Long,
    val reason: String,
    val title: String = "Пожаловаться"
)

/*
 * Shows the terms of use in a modal dialog and renders the terms text itself. TermsDialog wraps
 * TermsText in a vertically scrolling Column so the long list stays readable on short screens.
 * Both composables read colours from TrailTheme.palette during composition.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalsalin.app.ui.theme.TrailTheme

@Composable
fun TermsDialog(onDismiss: () -> Unit) {
    val p = TrailTheme.palette
    // The confirm button and a dismiss request both call onDismiss, so the dialog has no separate
    // accept result, and the caller decides what closing means.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Понятно", color = p.accent) } },
        title = { Text("Условия пользования Trail for All", color = p.text) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { TermsText() } },
        containerColor = p.surface,
    )
}

/** Пункты условий пользования, разделённые отступами. */
@Composable
fun TermsText() {
    // Reads the palette itself rather than taking colours as parameters, so TermsText can be
    // placed outside TermsDialog with the same colours.
    val p = TrailTheme.palette
    // The numbers are typed into each string, so inserting or reordering an item means renumbering
    // the texts by hand.
    val items = listOf(
        "1. Trail for All — бесплатный сервис. Приложение создано для обмена маршрутами и не продаёт данные пользователей. Сервис активно развивается, средства на развитие приветствуются.",
        "2. Какие данные собираются: имя, email, телефон, пароль в виде необратимого scrypt-хэша, записи GPS-треков, отметки, тексты маршрутов, сообщения поддержки и чата, жалобы, дата принятия условий и согласия на обработку данных. Геолокация записывается только после явного старта записи.",
        "3. Где хранятся данные: на вашем устройстве в приватном хранилище приложения и на сервере проекта. Передача между приложением и сервером защищена HTTPS с сертификатом Let's Encrypt. Токен сессии хранится в Android Keystore. Подробности — в Политике конфиденциальности.",
        "4. Публикация трека означает, что его геометрия, название, описание и отметки будут видны участникам сообщества. Не публикуйте чужие адреса и личные данные.",
        "5. Поддержка развития. Сервис бесплатный и активно развивается. Средства на развитие приветствуются. Новости и отчёты публикуются в Telegram-канале https://t.me/example_channel; разработчик — @example_dev.",
        "6. Запрещено публиковать опасные советы, призывы к рискованному вождению, незаконный контент и чужие персональные данные. На трек, событие, SOS или сообщение чата можно пожаловаться. Блокировка автора доступна только администрации; жалобы обрабатывает модерация.",
        "7. Пользователь может редактировать и удалять созданные им треки, события и SOS. Удаление локальной копии не всегда удаляет публикацию — используйте удаление с сервера в карточке.",
        "8. Регистрация возможна только после принятия этих условий. Продолжая, вы подтверждаете согласие с ними.",
        "9. Проект развивается как общественная инициатива; доступ может приостанавливаться для обновлений и защиты данных.",
    )
    // Each item becomes its own Text in the caller's layout, which here is the scrolling Column in
    // TermsDialog.
    items.forEachIndexed { i, t ->
        Text(t, color = p.textSecondary, style = MaterialTheme.typography.bodySmall)
        // Spacers go only between items, with none after the last, so nine items give eight 10 dp
        // gaps and a single item gives none.
        if (i != items.lastIndex) Spacer(Modifier.height(10.dp))
    }
}

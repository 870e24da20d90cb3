package com.zalsalin.app.data

/**
 * Быстрые отметки — свой набор на каждый вид активности.
 */
fun quickMarksFor(category: String): List<String> = when (category) {
    "hike_trek" -> listOf("Ночёвка", "Вода", "Набор высоты", "Связь", "Опасность")
    "hike_walk" -> listOf("Красивое место", "Скамейка", "Вода", "Тень", "Магазин")
    "moto_road" -> listOf("Заправка", "Серпантин", "Ремонт", "Кафе", "Опасность")
    "moto_offroad" -> listOf("Брод", "Грязь", "Колея", "Бревно", "Опасность")
    "auto_offroad" -> listOf("Грязь", "Брод", "Песок", "Камни", "Опасность")
    "auto_road" -> listOf("Заправка", "Ремонт", "Пробка", "Парковка", "Кафе")
    else -> listOf("Отметка", "Вода", "Опасность")
}

/** Подсказка в поле ввода отметки. */
fun markPlaceholderFor(category: String): String = when (category) {
    "hike_trek", "hike_walk" -> "Красивое место, вода, тень…"
    "auto_offroad" -> "Грязь, брод, песок…"
    "auto_road" -> "Заправка, ремонт, пробка…"
    else -> "Брод, грязь, серпантин…"
}

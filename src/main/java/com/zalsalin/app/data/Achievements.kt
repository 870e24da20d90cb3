/*
 * Computes achievement progress from a user's tracks and their joined-event count. It derives
 * totals for distance, routes, marks, distinct categories and recent activity. Each Achievement
 * decides whether it is unlocked by comparing its progress with its target. summary calls compute
 * and repeats the same totals to build a TrailStatsSummary.
 */
package com.zalsalin.app.data

/**
 * Достижения вычисляются на лету из треков пользователя и числа событий, в которых он участвует.
 */
object Achievements {

    /** [ridesJoined] — число событий, в которых участвует пользователь. */
    fun compute(
        tracks: List<Track>,
        ridesJoined: Int,
        userId: Long,
        now: Long = System.currentTimeMillis()
    ): List<Achievement> {
        // distM is in metres, and the result is truncated by toInt when it is used. For example,
        // 99.9 km gives a progress of 99, so km_100 stays locked.
        val totalKm = tracks.sumOf { it.stats.distM } / 1000.0
        val trackCount = tracks.size
        val markCount = tracks.sumOf { it.marks.size }
        val categoryCount = tracks.map { it.category }.distinct().size
        // «За последние 30 дней» — считаем треки, созданные меньше 30 дней назад.
        val recentCount = tracks.count { (now / 1000 - it.created) < 30 * 24 * 3600 }

        // Always returns these ten entries in this order. Some counts feed more than one entry,
        // for example categoryCount with 2 categories unlocks two_tracks but not explorer.
        return listOf(
            Achievement("first_route", "Первый след", "Запишите свой первый маршрут",
                "flag", trackCount, 1),
            Achievement("five_routes", "Разведчик", "Заверши 5 маршрутов",
                "route", trackCount, 5),
            Achievement("km_100", "Сотня", "Пройди 100 км по записанным трекам",
                "distance", totalKm.toInt(), 100),
            Achievement("km_500", "Дальнобой", "Пройди 500 км",
                "distance", totalKm.toInt(), 500),
            Achievement("explorer", "Три стихии", "Освой 3 типа активности",
                "explore", categoryCount, 3),
            Achievement("marks_10", "Навигатор", "Поставь 10 полезных отметок",
                "mark", markCount, 10),
            Achievement("first_ride", "В компании", "Участвуй в событии",
                "group", ridesJoined, 1),
            Achievement("five_rides", "Свои люди", "Участвуй в 5 событиях",
                "group", ridesJoined, 5),
            Achievement("regular", "Ритм", "Запишите 3 маршрута за 30 дней",
                "calendar", recentCount, 3),
            Achievement("two_tracks", "Новые места", "Маршруты в 2 разных категориях",
                "terrain", categoryCount, 2)
        )
    }

    /**
     * This recomputes the totals instead of reading them from compute. Here km stays an
     * untruncated Double, and compute uses the current time for the 30-day check.
     */
    fun summary(tracks: List<Track>, ridesJoined: Int, userId: Long): TrailStatsSummary {
        val achievements = compute(tracks, ridesJoined, userId)
        return TrailStatsSummary(
            km = tracks.sumOf { it.stats.distM } / 1000.0,
            routes = tracks.size,
            marks = tracks.sumOf { it.marks.size },
            categories = tracks.map { it.category }.distinct().size,
            ridesJoined = ridesJoined,
            achievementsUnlocked = achievements.count { it.unlocked },
            achievementsTotal = achievements.size
        )
    }
}

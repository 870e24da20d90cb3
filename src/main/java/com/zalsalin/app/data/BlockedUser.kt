package com.zalsalin.app.data

/** Заблокированный пользователь. */
data class BlockedUser(
    val id: Long,
    val name: String = "",
)

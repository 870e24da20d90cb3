/*
 * Plain user record; the role and contact fields default to non-admin and empty.
 */
package com.zalsalin.app.data

data class User(
    val id: Long,
    val name: String,
    val isAdmin: Boolean = false,
    val email: String = "",
    val phone: String = "",
)

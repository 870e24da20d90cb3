/*
 * Pairs a User with the token returned by authentication.
 */
package com.zalsalin.app.data

data class AuthResult(val user: User, val token: String)

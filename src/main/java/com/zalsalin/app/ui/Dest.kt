/*
 * Lists ten fixed constants, HOME through AUTH, that UI code can switch on.
 */
package com.zalsalin.app.ui

enum class Dest { HOME, MAP, RECORD, COMMUNITY, PROFILE, DETAIL, SUMMARY, SETTINGS, ADMIN, AUTH }

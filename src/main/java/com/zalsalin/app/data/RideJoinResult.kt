package com.zalsalin.app.data

/** Result of a join action on a ride. */
data class RideJoinResult(val status: String, val members: List<Long>)

package com.lanvotro.competition

/**
 * Equality includes signal, so one device with a new reading compares unequal.
 */
data class TimerDevice(val address: String, val name: String, val signal: Int)

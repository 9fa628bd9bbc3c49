/*
 * Makes random UUID ids and accepts times above 0 up to 86,400.
 */
package com.lanvotro.competition.core

import java.util.UUID

fun newID(): String = UUID.randomUUID().toString()

fun validTime(value: Double): Boolean = value.isFinite() && value > 0 && value <= 86_400.0

/*
 * A plain value holder of four integer counts, one of them misses.
 */
package com.lanvotro.competition.core

data class CameraCounts(
    val a: Int,
    val c: Int,
    val d: Int,
    val misses: Int,
)

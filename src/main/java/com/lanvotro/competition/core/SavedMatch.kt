/*
 * Pairs competition data with an ID and an epoch-millisecond update stamp.
 */
package com.lanvotro.competition.core

data class SavedMatch(
    val id: String = newID(),
    val data: CompetitionData,
    val updatedAt: Long = System.currentTimeMillis(),
)

/*
 * Ranks active people for a single stage and across all stages, and turns a ranked row into a
 * percentage of the best. `stage` scores each person by their hit factor relative to the stage's
 * best. `overall` builds on `stage`, summing stage points and combining seconds and net points
 * from completed stages. Both results go through `ordered`. `ordered` sorts rows by the metric
 * that `metric` picks for a scoring method and assigns shared positions to ties.
 */
package com.lanvotro.competition.core

import kotlin.math.abs

object CompetitionResults {
    fun stage(stage: Stage, data: CompetitionData): List<Standing> {
        val scores = data.activePeople.mapNotNull { data.score(stage.id, it.id)?.hitFactor(stage) }
        val best = scores.maxOrNull()
        // Points scale the stage maximum by hit factor over the best, e.g. maximum 100, hit factor
        // 4, best 5 gives 80; people without a hit factor get null points and completed 0.
        return ordered(data.activePeople.map { person ->
            val score = data.score(stage.id, person.id)
            val hitFactor = score?.hitFactor(stage)
            Standing(
                person = person,
                points = if (hitFactor != null && best != null && best > 0) stage.maximumPoints * hitFactor / best else null,
                hitFactor = hitFactor,
                seconds = score?.seconds,
                netPoints = score?.netPoints,
                completed = if (hitFactor != null) 1 else 0,
            )
        }, ScoringMethod.POINTS)
    }

    fun overall(data: CompetitionData): List<Standing> {
        val stageResults = data.stages.map { stage(it, data) }
        return ordered(data.activePeople.map { person ->
            val rows = stageResults.mapNotNull { stage -> stage.firstOrNull { it.id == person.id } }
            val complete = rows.filter { it.completed == 1 && it.hitFactor != null }
            val points = rows.mapNotNull { it.points }
            // Seconds and net points add up only completed stages, so the overall hit factor is
            // total net points over total seconds, e.g. 150 over 50 gives 3.0; it stays null when
            // nothing is complete or the quotient is not finite.
            val seconds = if (complete.isEmpty()) null else complete.sumOf { it.seconds ?: 0.0 }
            val netPoints = if (complete.isEmpty()) null else complete.sumOf { it.netPoints ?: 0.0 }
            Standing(
                person = person,
                points = if (points.isEmpty()) null else points.sum(),
                hitFactor = if (seconds != null && seconds > 0 && seconds.isFinite()) (netPoints!! / seconds).takeIf { it.isFinite() } else null,
                seconds = seconds,
                netPoints = netPoints,
                completed = complete.size,
            )
        }, ScoringMethod.POINTS)
    }

    fun metric(row: Standing, method: ScoringMethod): Double? = when (method) {
        ScoringMethod.POINTS -> row.points
        ScoringMethod.HIT_FACTOR -> row.hitFactor
        // SCORE and TIME give null unless at least one stage is completed, and TIME also drops
        // non-positive seconds.
        ScoringMethod.SCORE -> if (row.completed > 0) row.netPoints else null
        ScoringMethod.TIME -> row.seconds?.takeIf { row.completed > 0 && it > 0 }
    }

    fun ordered(rows: List<Standing>, method: ScoringMethod): List<Standing> {
        // When no row has a positive metric, every row ends up with a null position.
        val eligible = rows.mapNotNull { metric(it, method) }.any { it > 0 }
        val sorted = rows.sortedWith { lhs, rhs ->
            val left = metric(lhs, method)
            val right = metric(rhs, method)
            // Metrics within 1e-9 count as equal. TIME sorts ascending, other methods descending.
            // Rows with a metric come before rows without one, and remaining ties fall back to
            // case-insensitive name order.
            if (left != null && right != null && abs(left - right) > 0.000000001) {
                if (method == ScoringMethod.TIME) left.compareTo(right) else right.compareTo(left)
            } else if (left != null && right == null) -1
            else if (left == null && right != null) 1 else lhs.person.name.compareTo(rhs.person.name, ignoreCase = true)
        }
        // Rows whose metric ties with the previous ranked row share its position.
        var previous: Double? = null
        var position: Int? = null
        return sorted.mapIndexed { index, row ->
            val value = metric(row, method)
            if (value != null && eligible) {
                // Competition ranking: metrics 10, 10, 8 yield positions 1, 1, 3.
                if (previous == null || abs(previous!! - value) > 0.000000001) position = index + 1
                previous = value
                row.copy(position = position)
            } else {
                row.copy(position = null)
            }
        }
    }

    /**
     * False for a stage with no active people; otherwise every active person needs a score with a
     * hit factor.
     */
    fun complete(stage: Stage, data: CompetitionData): Boolean =
        data.activePeople.isNotEmpty() && data.activePeople.all { data.score(stage.id, it.id)?.hitFactor(stage) != null }

    fun percentage(row: Standing, rows: List<Standing>, method: ScoringMethod): Double? {
        val value = metric(row, method) ?: return null
        val order = rows.mapNotNull { metric(it, method) }
        val best = if (method == ScoringMethod.TIME) order.minOrNull() else order.maxOrNull()
        // For TIME the fastest time is best, so best over value is used, e.g. best 20 s and 25 s
        // gives 80; other methods use value over best.
        return if (best == null || best <= 0) null else if (method == ScoringMethod.TIME) best / value * 100 else value / best * 100
    }
}

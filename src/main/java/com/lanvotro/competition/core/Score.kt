/*
 * Holds one person's hit counts and timing on one stage, and turns them into a hit factor. Timing
 * is a total in seconds, optionally backed by cumulative shot times or by time components that sum
 * to it. The validity getters build on each other: timingIsValid checks the total, each backing
 * list and any input draft, and hitFactor refuses to compute unless that passes.
 */
package com.lanvotro.competition.core

data class Score(
    val id: String = newID(),
    val stageID: String,
    val personID: String,
    val a: Int = 0,
    val c: Int = 0,
    val d: Int = 0,
    val misses: Int = 0,
    val penalties: Int = 0,
    val seconds: Double? = null,
    val shotTimes: List<Double>? = null,
    val timeComponents: List<Double>? = null,
    val inputDraft: ScoreDraft? = null,
    val cameraReview: CameraReview? = null,
) {
    // Shot times count only if they end at the total time and strictly increase.
    val validShotTimes: List<Double>?
        get() {
            val values = shotTimes ?: return null
            // Up to 150 shots are accepted; an empty list or more than 150 gives null.
            if (values.isEmpty() || values.size > 150) return null
            // The last shot must equal seconds exactly, so a null total also fails here.
            if (values.last() != seconds || values.any { !validTime(it) }) return null
            // Example: [1.0, 1.0] fails because a repeated time does not strictly increase.
            if (values.zipWithNext().any { (previous, next) -> next <= previous }) return null
            return values
        }

    val validTimeComponents: List<Double>?
        get() {
            val values = timeComponents
            // When shot times are also set this returns null, which makes timingIsValid false.
            if (values == null || shotTimes != null) return null
            // Example: components [2.0, 3.5] are valid only if seconds is exactly 5.5.
            if (totalTime(values) != seconds || totalTime(values) == null) return null
            return values
        }

    val firstShot: Double? get() = validShotTimes?.first()

    val splits: List<Double>
        get() = validShotTimes?.zipWithNext { previous, next -> next - previous }.orEmpty()

    val timingIsValid: Boolean
        get() {
            val total = seconds ?: return false
            if (!validTime(total)) return false
            if (shotTimes != null && validShotTimes == null) return false
            if (timeComponents != null && validTimeComponents == null) return false
            val draft = inputDraft ?: return true
            if (!draft.timingIsValid) return false
            // The stored timing must match what the input draft produces.
            val reconstructed = draft.applying(this)
            return reconstructed.seconds == seconds &&
                reconstructed.timeComponents == timeComponents &&
                reconstructed.shotTimes == shotTimes
        }

    val netPoints: Double
        get() = maxOf(0L, a * 5L + c * 3L + d - misses * 10L - penalties * 10L).toDouble()

    fun hitFactor(stage: Stage): Double? {
        if (!timingIsValid) return null
        val counts = listOf(a, c, d, misses, penalties)
        if (counts.any { it < 0 || it >= 501 }) return null
        // Every required hit must be counted as a, c, d or a miss.
        if (a + c + d + misses.toLong() != stage.requiredHits.toLong()) return null
        // seconds is non-null here because timingIsValid passed. Example: 13 points in 6.5 seconds
        // gives 2.0.
        val value = netPoints / seconds!!
        return value.takeIf { it.isFinite() && it >= 0 }
    }

    companion object {
        fun totalTime(components: List<Double>): Double? {
            if (components.isEmpty() || components.any { !validTime(it) }) return null
            // The sum must also pass validTime, otherwise null.
            return components.sum().takeIf(::validTime)
        }
    }
}

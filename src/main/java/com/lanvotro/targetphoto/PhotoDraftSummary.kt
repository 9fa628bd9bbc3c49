package com.lanvotro.targetphoto

/** Summary of a whole-photo draft: candidate coverage and per-zone point projection. */
object PhotoDraftSummary {
    data class Coverage(
        val excluded: Int,
        val partial: Boolean,
    )

    data class Value(
        val alpha: Int,
        val charlie: Int,
        val delta: Int,
        val rawPoints: Int,
    )

    /** [excluded] is how many [proposed] candidates could not be scored; the result is
    partial when the initial limit was reached or any candidate was excluded. */
    fun coverage(
        proposed: Int,
        scorable: Int,
        initialLimitReached: Boolean,
    ): Coverage = Coverage(
        excluded = (proposed - scorable).coerceAtLeast(0),
        partial = initialLimitReached || scorable < proposed,
    )

    /** Counts A/C/D zones and their raw points; null when not registered or any zone is unknown. */
    fun project(
        registered: Boolean,
        zones: List<String>,
        major: Boolean = false,
    ): Value? {
        /**
         * An empty zone list passes this check and yields all-zero counts with 0 points.
         */
        if (!registered || !zones.all { it in setOf("A", "C", "D") }) return null
        val a = zones.count { it == "A" }
        val c = zones.count { it == "C" }
        val d = zones.count { it == "D" }
        /**
         * Zone C scores 2 + bonus and D scores bonus. Minor gives A=5, C=3, D=1; major gives A=5,
         * C=4, D=2. Example: A, A, C, D scores 10+3+1=14 minor and 10+4+2=16 major.
         */
        val bonus = if (major) 2 else 1
        return Value(
            alpha = a,
            charlie = c,
            delta = d,
            rawPoints = a * 5 + c * (2 + bonus) + d * bonus,
        )
    }
}

package com.lanvotro.targetphoto

/** Whole-photo review gate built on [PhotoApplyPolicy]. */
object WholePhotoAcceptance {
    /**
     * These three fields are overridden before the policy decides.
     */
    fun permits(input: PhotoApplyPolicy.Input): Boolean {
        return PhotoApplyPolicy.permits(
            input.copy(
                confirmed = input.proposed,
                missingConfirmed = true,
                uncertaintyAcknowledged = true,
            )
        )
    }

    /** Difference between the user's whole-photo total and the mapped count, when the
    total is within 1..999, every proposed shot is mapped, the limiter was not reached,
    and the mapped count does not exceed the total; otherwise unknown. */
    fun displayedMissing(
        expected: Int?,
        proposed: Int,
        mapped: Int,
        limitReached: Boolean,
    ): Int? {
        if (expected == null || expected !in 1..999) return null
        if (proposed != mapped || limitReached || mapped > expected) return null
        // Never negative, since mapped ≤ expected; for example, expected 10 and mapped 7 gives 3.
        return expected - mapped
    }
}

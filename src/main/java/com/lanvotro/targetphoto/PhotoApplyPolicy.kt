/*
 * Checks whether a target photo's confirmed rounds may be applied, as a single conjunction in
 * which every condition must hold.
 */
package com.lanvotro.targetphoto

object PhotoApplyPolicy {
    data class Input(
        val registered: Boolean,
        val expectedRounds: Int?,
        val proposed: Int,
        val confirmed: Int,
        val mappedConfirmed: Int,
        val missingConfirmed: Boolean,
        val hasUncertainty: Boolean,
        val uncertaintyAcknowledged: Boolean,
        val proposalLimitReached: Boolean,
        val previousRounds: Int = 0,
        val knownTargetBudget: Int? = null,
        val cardRoundLimit: Int = 999
    )

    fun permits(input: Input): Boolean {
        val expected = input.expectedRounds
        /**
         * Fewer confirmed than expected rounds pass only with missingConfirmed set, and the
         * proposed, confirmed and mapped counts must all be equal.
         */
        return input.registered &&
            expected != null &&
            expected in 1..999 &&
            input.proposed >= 0 &&
            input.proposed == input.confirmed &&
            input.confirmed == input.mappedConfirmed &&
            input.confirmed <= expected &&
            (input.confirmed == expected || input.missingConfirmed) &&
            (!input.hasUncertainty || input.uncertaintyAcknowledged) &&
            !input.proposalLimitReached &&
            input.previousRounds >= 0 &&
            input.previousRounds.toLong() + expected <= input.cardRoundLimit &&
            (input.knownTargetBudget?.let {
                // A known budget must be positive and hold the previous plus expected rounds: 40
                // previous and 20 expected need at least 60, while a null budget skips this check.
                it > 0 && input.previousRounds.toLong() + expected <= it
            } ?: true)
    }
}

package com.lanvotro.competition

import com.lanvotro.competition.core.ScoringMethod
import com.lanvotro.competition.core.Stage

/**
 * Only kind is required; squad defaults to "Unassigned" and method to POINTS.
 */
internal data class EditRequest(
    val kind: String,
    val id: String = "",
    val name: String = "",
    val squad: String = "Unassigned",
    val stage: Stage? = null,
    val method: ScoringMethod = ScoringMethod.POINTS
)

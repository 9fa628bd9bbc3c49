package com.lanvotro.competition

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * A callable class binding the state holders, so it can be passed wherever a (String) -> Unit
 * callback is expected.
 */
internal class PickMatchHandler(
    private val vm: CompetitionVM,
    private val stageIdState: MutableState<String>,
    private val personIdState: MutableState<String>,
    private val selectedState: MutableState<SelectedEntry?>,
    private val tabState: MutableIntState
) : (String) -> Unit {
    override fun invoke(matchId: String) = pickMatch(
        vm, stageIdState, personIdState, selectedState, tabState, matchId
    )
}

/*
 * Holds fixed Compose content as top-level lambda values, each rendering either one Text with a
 * constant English string or one Icon. Because each value is created once when the file loads,
 * callers that pass one share a single instance rather than allocating a new lambda each
 * composition. Values typed RowScope.() -> Unit can only be invoked inside a row scope, such as a
 * Material 3 button's content slot. The plain () -> Unit values fit slots that take no receiver.
 */
package com.lanvotro.competition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Has no RowScope receiver, so it can be invoked from any composable context.
 */
internal val productionScoringNote: @Composable () -> Unit = { Text("Production scoring requires the separately configured Play release.") }

internal val deleteEntryLabel: @Composable RowScope.() -> Unit = { Text("Delete") }

internal val shareLabel: @Composable RowScope.() -> Unit = { Text("Share") }

internal val doneLabel: @Composable RowScope.() -> Unit = { Text("Done") }

internal val undoDeletionLabel: @Composable RowScope.() -> Unit = { Text("Undo deletion") }

internal val newMatchLabel: @Composable RowScope.() -> Unit = { Text("New match") }

internal val matchSetupLabel: @Composable RowScope.() -> Unit = { Text("Match setup") }

internal val continueInStagesLabel: @Composable RowScope.() -> Unit = { Text("Continue in Stages") }

internal val addStageLabel: @Composable RowScope.() -> Unit = { Text("Add stage") }

internal val scoreStageLabel: @Composable RowScope.() -> Unit = { Text("Score stage") }

internal val backToStagesLabel: @Composable RowScope.() -> Unit = { Text("Back to stages") }

internal val addCompetitorLabel: @Composable RowScope.() -> Unit = { Text("Add competitor") }

internal val openScorecardLabel: @Composable RowScope.() -> Unit = { Text("Open scorecard") }

internal val addSquadLabel: @Composable RowScope.() -> Unit = { Text("Add squad") }

/**
 * Same text as addCompetitorLabel but a separate value, so changing one wording leaves the other
 * as it is.
 */
internal val addCompetitorSquadLabel: @Composable RowScope.() -> Unit = { Text("Add competitor") }

/**
 * Duplicates deleteEntryLabel's text as an independent value.
 */
internal val deleteDialogLabel: @Composable RowScope.() -> Unit = { Text("Delete") }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val confirmDeletionLabel: @Composable () -> Unit = { Text("Confirm deletion") }

internal val keepEditingLabel: @Composable RowScope.() -> Unit = { Text("Keep editing") }

internal val saveNeedsAttentionLabel: @Composable () -> Unit = { Text("Save needs attention") }

/**
 * The string is the icon's content description, read by accessibility services rather than drawn
 * on screen.
 */
internal val entryActionsIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "Entry actions") }

internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Save") }

/**
 * Same text as cancelLabel, kept as its own value.
 */
internal val cancelSaveLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val editScorecardLabel: @Composable RowScope.() -> Unit = { Text("Edit scorecard") }

internal val shareMatchJsonLabel: @Composable RowScope.() -> Unit = { Text("Share match and results JSON") }

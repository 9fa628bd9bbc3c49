package com.lanvotro.competition

/**
 * Equality compares the delete and share lambdas too, usually by reference.
 */
internal data class SelectedEntry(
    val name: String,
    val delete: () -> Unit,
    val share: () -> Unit
)

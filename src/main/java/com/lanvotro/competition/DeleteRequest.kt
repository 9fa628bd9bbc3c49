package com.lanvotro.competition

/**
 * A pending delete: the text to confirm and the action to run once confirmed.
 */
internal data class DeleteRequest(
    val text: String,
    val action: () -> Unit
)

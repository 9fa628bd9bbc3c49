/*
 * Android view model that keeps the match library in Compose state and sends every edit through
 * AtomicMatchStore. If the load at start fails, it switches to read-only, so no write reaches the
 * file. Each successful write replaces the library and clears both the error and the undo
 * snapshot. Delete operations then keep the prior library as a one-step undo.
 */
package com.lanvotro.competition

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.lanvotro.competition.core.AtomicMatchStore
import com.lanvotro.competition.core.CompetitionData
import com.lanvotro.competition.core.MatchLibrary
import com.lanvotro.competition.core.Score
import java.io.File

class CompetitionVM(application: Application) : AndroidViewModel(application) {

    private val disk = AtomicMatchStore(File(application.filesDir, "competition/matches.json"))
    var library by mutableStateOf(MatchLibrary())
        private set

    // Edits always go through AtomicMatchStore. If the current file is invalid,
    // refuse edits and keep the original bytes instead of replacing them with empty data.
    var error by mutableStateOf<String?>(null)
        private set
    var undo by mutableStateOf<MatchLibrary?>(null)
        private set
    private var readOnly = false

    /**
     * Throws IllegalStateException when the library has no active match.
     */
    val data: CompetitionData
        get() {
            val active = library.active
            return checkNotNull(active).data
        }

    init {
        try {
            library = disk.load()
        } catch (exception: Exception) {
            readOnly = true
            error = "Saved matches could not be opened. Original files are preserved and changes are disabled. ${exception.message.orEmpty()}"
        }
    }

    /**
     * The default for expected is read from the library at call time, before the edit runs.
     */
    fun change(expected: String = library.activeMatchID, edit: (CompetitionData) -> CompetitionData) =
        write { disk.update(expected, edit) }

    fun changeLibrary(edit: (MatchLibrary) -> MatchLibrary) = write { disk.modify(edit) }

    /**
     * Every public edit passes through here. In read-only mode it returns false without touching
     * the disk, and a thrown exception leaves library unchanged and sets error.
     */
    private fun write(operation: () -> MatchLibrary): Boolean {
        if (readOnly) return false
        return try {
            library = operation()
            undo = null
            error = null
            true
        } catch (exception: Exception) {
            error = "Could not save. Keep the scorecard open and retry. ${exception.message.orEmpty()}"
            false
        }
    }

    fun saveScore(expected: String, score: Score, existing: Boolean) =
        write { disk.saveScore(expected, score, existing) }

    fun delete(edit: (CompetitionData) -> CompetitionData) {
        val before = library
        // undo is set only after change returns true, because write itself clears undo on success.
        if (change(edit = edit)) undo = before
    }

    fun deleteMatch(id: String) {
        val before = library
        if (changeLibrary { it.remove(id) }) undo = before
    }

    /**
     * Writes the snapshot back whole and shows it; on success write clears undo, so one snapshot
     * restores once. Does nothing when undo is null or the view model is read-only.
     */
    fun undoDelete() { undo?.let { write { disk.save(it); it } } }
    fun clearError() { error = null }
}

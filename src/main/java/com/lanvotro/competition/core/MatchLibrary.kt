/*
 * Holds saved matches plus the id of the active one, and every operation returns a modified copy
 * rather than mutating. `valid` requires version 1, a non-empty list, unique ids and an active id
 * that resolves to a match. `select`, `updateActive` and `remove` require the target to exist and
 * throw otherwise. `filter` searches names ignoring accents and case.
 */
package com.lanvotro.competition.core

import java.text.Normalizer
import kotlin.math.min

data class MatchLibrary(
    val activeMatchID: String,
    val matches: List<SavedMatch>,
    val version: Int = 1,
) {
    constructor(data: CompetitionData = CompetitionData()) : this(SavedMatch(data = data))
    private constructor(match: SavedMatch) : this(match.id, listOf(match))

    val active: SavedMatch?
        get() = matches.firstOrNull { it.id == activeMatchID }

    val valid: Boolean
        get() = version == 1 && matches.isNotEmpty() && matches.map { it.id }.distinct().size == matches.size && active != null

    fun updateActive(data: CompetitionData): MatchLibrary {
        require(active != null)
        // Replaces data and refreshes the timestamp only on the active match, leaving the others
        // untouched.
        return copy(matches = matches.map { if (it.id == activeMatchID) it.copy(data = data, updatedAt = System.currentTimeMillis()) else it })
    }

    fun select(id: String): MatchLibrary {
        require(matches.any { it.id == id })
        return copy(activeMatchID = id)
    }

    fun create(name: String): MatchLibrary {
        // Blank names fall back to a default title, and the new match becomes active.
        val data = CompetitionData(name.trim().ifEmpty { "Untitled competition" })
        val match = SavedMatch(data = data)
        return copy(activeMatchID = match.id, matches = matches + match)
    }

    fun remove(id: String): MatchLibrary {
        require(matches.any { it.id == id })
        val index = matches.indexOfFirst { it.id == id }
        val updated = matches.filterNot { it.id == id }
        // Removing the only match yields a fresh library rather than an empty one.
        if (updated.isEmpty()) return initial()
        return copy(
            matches = updated,
            activeMatchID = if (activeMatchID == id) updated[min(index, updated.lastIndex)].id else activeMatchID,
        )
    }

    fun filter(query: String): List<SavedMatch> {
        // Strips diacritics and lowercases so searches ignore accents and case.
        fun normalized(value: String) =
            Normalizer.normalize(value, Normalizer.Form.NFD)
                .replace("\\p{M}+".toRegex(), "")
                .lowercase()

        val search = normalized(query.trim())
        // An empty query returns every match; otherwise the competition name, any squad name or
        // any person's name must contain the search.
        return matches.filter { match ->
            search.isEmpty() || (
                listOf(match.data.name) + match.data.squadNames + match.data.people.map { it.name }
                ).any { normalized(it).contains(search) }
        }
    }

    companion object {
        fun initial(data: CompetitionData = CompetitionData()): MatchLibrary {
            val match = SavedMatch(data = data)
            return MatchLibrary(match.id, listOf(match))
        }
    }
}

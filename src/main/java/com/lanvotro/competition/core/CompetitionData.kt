/*
 * Holds one competition's stages, people, scores and squads as an immutable value, and every edit
 * returns a changed copy. Edits check input with require, which throws IllegalArgumentException on
 * bad input. Squad names combine the stored squad list with the squads of unarchived people.
 * Scores refer to stages and people by id, so removing a stage also drops its scores.
 */
package com.lanvotro.competition.core

data class CompetitionData(
    val name: String = "Untitled competition",
    val method: ScoringMethod = ScoringMethod.POINTS,
    val stages: List<Stage> = emptyList(),
    val people: List<Person> = emptyList(),
    val scores: List<Score> = emptyList(),
    val squads: List<String> = emptyList(),
) {
    val activePeople: List<Person> get() = people.filterNot { it.archived }

    /**
     * Distinct and sorted are case-sensitive, so "Red" and "red" would both appear here.
     */
    val squadNames: List<String>
        get() = (squads + activePeople.map { it.squad }).distinct().sorted()

    fun score(stageID: String, personID: String): Score? =
        scores.firstOrNull { it.stageID == stageID && it.personID == personID }

    fun addSquad(name: String): CompetitionData {
        val clean = name.trim()
        require(clean.isNotEmpty() && clean.length <= 80)
        // The case-insensitive check also covers squads known only from people, so "Red" blocks
        // "red".
        require(squadNames.none { it.equals(clean, ignoreCase = true) })
        return copy(squads = squads + clean)
    }

    fun renameSquad(old: String, name: String): CompetitionData {
        val clean = name.trim()
        require(clean.isNotEmpty() && clean.length <= 80)
        // Skipping old lets a squad be renamed to a new casing of itself, such as "red" to "Red".
        require(squadNames.none { it != old && it.equals(clean, ignoreCase = true) })
        return copy(
            squads = (squads.map { if (it == old) clean else it } + clean).distinct(),
            people = people.map { if (it.squad == old) it.copy(squad = clean) else it },
        )
    }

    fun removeSquad(name: String): CompetitionData = copy(
        squads = squads - name,
        people = people.map { if (it.squad == name) it.copy(squad = "Unassigned") else it },
    )

    fun upsertStage(stage: Stage): CompetitionData {
        require(stage.valid)
        val next = if (stages.any { it.id == stage.id }) {
            stages.map { if (it.id == stage.id) stage else it }
        } else {
            stages + stage
        }
        return copy(stages = next)
    }

    fun upsertPerson(person: Person): CompetitionData {
        require(person.name.isNotBlank() && person.name.length <= 100)
        val next = if (people.any { it.id == person.id }) {
            people.map { if (it.id == person.id) person else it }
        } else {
            people + person
        }
        return copy(people = next)
    }

    fun setArchived(ids: Set<String>, archived: Boolean): CompetitionData = copy(
        people = people.map { if (it.id in ids) it.copy(archived = archived) else it },
    )

    fun removeStage(id: String): CompetitionData = copy(
        stages = stages.filterNot { it.id == id },
        scores = scores.filterNot { it.stageID == id },
    )

    fun removeScore(id: String): CompetitionData = copy(scores = scores.filterNot { it.id == id })

    /**
     * After this, each stage and person pair has at most one score, which is the one score()
     * returns.
     */
    fun upsertScore(score: Score): CompetitionData {
        require(stages.any { it.id == score.stageID })
        require(activePeople.any { it.id == score.personID })
        // Drop the old entry with the same id or for the same stage and person.
        val next = scores.filterNot {
            it.id == score.id || it.stageID == score.stageID && it.personID == score.personID
        } + score
        return copy(scores = next)
    }
}

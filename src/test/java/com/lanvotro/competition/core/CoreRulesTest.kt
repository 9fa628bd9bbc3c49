/*
 * Unit tests for the competition core. Each test builds immutable values from one shared stage and
 * two competitors in different squads, calls an operation, and checks the copy or result it
 * returns. Refusals are checked only for failure, so any exception satisfies them. Together the
 * tests cover scorecard timing and hit factor, draft parsing, roster and match-library rules,
 * standings, JSON decoding, the atomic file store, parsing of timer frames into shot strings, and
 * the photo acceptance policies.
 */
package com.lanvotro.competition.core

import com.lanvotro.competition.timer.Kst1000Shot
import com.lanvotro.competition.timer.Kst1000String
import com.lanvotro.targetphoto.PhotoApplyPolicy
import com.lanvotro.targetphoto.PhotoBatchPolicy
import com.lanvotro.targetphoto.PhotoDraftSummary
import com.lanvotro.targetphoto.WholePhotoAcceptance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class CoreRulesTest {
    /**
     * TemporaryFolder gives each test a fresh directory that is deleted afterwards, so the store
     * file in atomicStore never leaks between runs.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * The fixture needs 4 hits, allows 6 rounds and is worth 20 points; stageAndDataRules breaks
     * these values one at a time.
     */
    private val stage = Stage(name = "Stage 1", requiredHits = 4, rounds = 6, maximumPoints = 20.0)
    private val ann = Person(name = "Ann", squad = "Alpha")
    private val bob = Person(name = "Bob", squad = "Bravo")

    /**
     * Misses, D hits and penalties default to zero, and seconds is nullable so the tests can check
     * a missing time.
     */
    private fun score(person: Person, a: Int, c: Int, seconds: Double?, d: Int = 0, misses: Int = 0, penalties: Int = 0) =
        Score(stageID = stage.id, personID = person.id, a = a, c = c, d = d, misses = misses, penalties = penalties, seconds = seconds)

    /**
     * Every data set holds the single fixture stage and both competitors; only the scores and the
     * scoring method vary.
     */
    private fun data(vararg scores: Score, method: ScoringMethod = ScoringMethod.POINTS) =
        CompetitionData("Club match", method, listOf(stage), listOf(ann, bob), scores.toList())

    @Test fun timingAndHitFactor() {
        // 3 A + 1 C = 18 points over 4 s
        assertEquals(4.5, score(ann, 3, 1, 4.0).hitFactor(stage)!!, 1e-9)
        // hits must account for the stage's required hits, misses included
        assertNull(score(ann, 3, 0, 4.0).hitFactor(stage))
        // One D and three misses account for the four required hits, and the hit factor must be
        // exactly 0.0, not missing and not negative.
        assertEquals(0.0, score(ann, 0, 0, 4.0, d = 1, misses = 3).hitFactor(stage)!!, 1e-9)
        // With two penalties, the 18 points of 3 A and 1 C must come to exactly 0.0 net points.
        assertEquals(0.0, score(ann, 3, 1, 4.0, penalties = 2).netPoints, 0.0)
        // A missing time and a zero time both give no hit factor instead of a division by zero.
        assertNull(score(ann, 3, 1, null).hitFactor(stage))
        assertNull(score(ann, 3, 1, 0.0).hitFactor(stage))
        // Shots at 1.0, 2.5 and 4.0 end at the 4.0 s total, so the first shot is 1.0 and the
        // splits are 2.5−1.0 and 4.0−2.5, both 1.5.
        val shots = score(ann, 3, 1, 4.0).copy(shotTimes = listOf(1.0, 2.5, 4.0))
        assertEquals(1.0, shots.firstShot!!, 0.0)
        assertEquals(listOf(1.5, 1.5), shots.splits)
        // shot times that do not end at the total, or go backwards, fail the timing
        assertFalse(shots.copy(shotTimes = listOf(1.0, 2.5)).timingIsValid)
        assertFalse(shots.copy(shotTimes = listOf(2.5, 1.0, 4.0)).timingIsValid)
        // Out-of-order shots give no splits at all rather than a negative one.
        assertEquals(emptyList<Double>(), shots.copy(shotTimes = listOf(2.5, 1.0, 4.0)).splits)
        // Components must add up to the total: 1.0 + 2.0 = 3.0 passes against 3.0 s but fails
        // against 4.0 s.
        assertFalse(score(ann, 3, 1, 4.0).copy(timeComponents = listOf(1.0, 2.0)).timingIsValid)
        assertTrue(score(ann, 3, 1, 3.0).copy(timeComponents = listOf(1.0, 2.0)).timingIsValid)
    }

    @Test fun scoreDrafts() {
        val base = score(ann, 3, 1, null)
        // The main text plus one extra component become seconds 1.5 + 2.25 = 3.75, and both parts
        // are kept as time components.
        val components = ScoreDraft("1.5", listOf("2.25")).applying(base)
        assertEquals(3.75, components.seconds!!, 0.0)
        assertEquals(listOf(1.5, 2.25), components.timeComponents)
        assertTrue(components.timingIsValid)
        // Shot text is comma-separated, and the total must equal the last shot, here 3.1.
        val shots = ScoreDraft("3.1", shotText = "1.2, 2.5, 3.1").applying(base)
        assertEquals(listOf(1.2, 2.5, 3.1), shots.shotTimes)
        assertEquals(3.1, shots.seconds!!, 0.0)
        // one unreadable extra time, or shots beside components, clears the timing but keeps the text
        val broken = ScoreDraft("1.5", listOf("x")).applying(shots)
        assertNull(broken.seconds); assertNull(broken.shotTimes)
        assertEquals("x", broken.inputDraft!!.additionalTimes.single())
        // Components and shot text together are refused, and so are shots ending at 2.5 under a
        // 3.0 total and a negative time.
        assertNull(ScoreDraft("1.5", listOf("1.0"), "2.5").applying(base).seconds)
        assertNull(ScoreDraft("3.0", shotText = "1.2, 2.5").applying(base).seconds)
        assertNull(ScoreDraft("-1").applying(base).seconds)
        // stored timing must agree with the draft that produced it
        assertFalse(shots.copy(seconds = 3.2, shotTimes = listOf(1.2, 2.5, 3.2)).timingIsValid)
    }

    @Test fun stageAndDataRules() {
        assertTrue(stage.valid)
        // A stage is refused for a blank name, fewer rounds than required hits, zero hits and
        // rounds, or zero maximum points.
        assertFalse(stage.copy(name = " ").valid)
        assertFalse(stage.copy(rounds = 3).valid)
        assertFalse(stage.copy(requiredHits = 0, rounds = 0).valid)
        assertFalse(stage.copy(maximumPoints = 0.0).valid)
        // The benchmark time is optional, but when set it must not be negative.
        assertFalse(stage.copy(benchmarkTime = -1.0).valid)
        assertTrue(stage.copy(benchmarkTime = 12.5).valid)
        val data = data()
        // upsertStage rejects an invalid stage; a valid one with the same id replaces the entry
        // rather than adding one.
        assertThrows { data.upsertStage(stage.copy(rounds = 1)) }
        assertEquals("Renamed", data.upsertStage(stage.copy(name = "Renamed")).stages.single().name)
        // "alpha" clashes with the existing "Alpha", so squad names are compared without regard to
        // case.
        assertThrows { data.addSquad("alpha") }
        assertThrows { data.upsertPerson(ann.copy(name = "  ")) }
        // Renaming a squad also moves its members, and the names then read Bravo, Charlie.
        val renamed = data.renameSquad("Alpha", "Charlie")
        assertEquals("Charlie", renamed.people.first { it.id == ann.id }.squad)
        assertEquals(listOf("Bravo", "Charlie"), renamed.squadNames)
        // Removing a squad leaves its members in "Unassigned" rather than removing them.
        assertEquals("Unassigned", data.removeSquad("Alpha").people.first { it.id == ann.id }.squad)
        val scored = data.upsertScore(score(ann, 3, 1, 4.0))
        // a second scorecard for the same stage and competitor replaces the first
        assertEquals(1, scored.upsertScore(score(ann, 4, 0, 5.0)).scores.size)
        // An archived competitor cannot get a new scorecard, but archiving keeps the existing one
        // and drops them from activePeople.
        assertThrows { scored.setArchived(setOf(ann.id), true).upsertScore(score(ann, 4, 0, 5.0)) }
        assertEquals(1, scored.setArchived(setOf(ann.id), true).scores.size)
        assertEquals(listOf(bob), scored.setArchived(setOf(ann.id), true).activePeople)
        // Removing a stage also drops every scorecard that points to it.
        assertTrue(scored.removeStage(stage.id).scores.isEmpty())
    }

    @Test fun matchLibrary() {
        val first = MatchLibrary(CompetitionData("Spring Cup"))
        // The name is trimmed and the new match becomes the active one.
        val two = first.create("  Été Open ")
        assertEquals("Été Open", two.active!!.data.name)
        // "ete" finds "Été Open", so the filter ignores case and accents, and a blank filter
        // returns every match.
        assertEquals(listOf("Été Open"), two.filter("ete").map { it.data.name })
        assertEquals(2, two.filter(" ").size)
        assertEquals(first.activeMatchID, two.select(first.activeMatchID).activeMatchID)
        assertThrows { two.select(newID()) }
        // removing the active match activates the one in its place; the last one starts over
        val removed = two.remove(two.activeMatchID)
        assertEquals(first.activeMatchID, removed.activeMatchID)
        val fresh = removed.remove(first.activeMatchID)
        assertTrue(fresh.valid); assertEquals("Untitled competition", fresh.active!!.data.name)
        val updated = first.updateActive(CompetitionData("Renamed"))
        assertEquals("Renamed", updated.active!!.data.name)
        // The check is >= because both timestamps can fall on the same clock tick.
        assertTrue(updated.active!!.updatedAt >= first.active!!.updatedAt)
    }

    @Test fun standingsRanksAndPercentages() {
        // Both competitors shoot 4 A for 20 points; Ann takes 5 s (hit factor 4) and Bob 4 s (hit
        // factor 5), so Bob ranks first.
        val data = data(score(ann, 4, 0, 5.0), score(bob, 4, 0, 4.0))
        val rows = CompetitionResults.stage(stage, data)
        assertEquals(listOf("Bob", "Ann"), rows.map { it.person.name })
        assertEquals(listOf(1, 2), rows.map { it.position })
        // The stage winner gets the full 20 points, and Ann's hit factor of 4 against Bob's 5
        // gives 80 %.
        assertEquals(20.0, rows[0].points!!, 1e-9)
        assertEquals(80.0, CompetitionResults.percentage(rows[1], rows, ScoringMethod.POINTS)!!, 1e-9)
        val byTime = CompetitionResults.ordered(rows, ScoringMethod.TIME)
        assertEquals("Bob", byTime.first().person.name)
        // By time, the percentage is the best time over the competitor's time: 4.0 / 5.0 = 80 %.
        assertEquals(80.0, CompetitionResults.percentage(byTime[1], byTime, ScoringMethod.TIME)!!, 1e-9)
        // equal values share a position
        val tied = CompetitionResults.ordered(rows, ScoringMethod.SCORE)
        assertEquals(listOf(1, 1), tied.map { it.position })
        assertTrue(CompetitionResults.complete(stage, data))
        // With only Ann scored, the stage is incomplete, and in the overall standings Bob has no
        // position and no points.
        val half = data(score(ann, 4, 0, 5.0))
        assertFalse(CompetitionResults.complete(stage, half))
        val overall = CompetitionResults.overall(half)
        assertEquals(listOf(1, null), overall.map { it.position })
        assertNull(overall[1].points)
    }

    @Test fun jsonRoundTripAndRefusals() {
        val review = CameraReview(targets = listOf(target("t1")))
        val stored = data(score(ann, 4, 0, 5.0).copy(inputDraft = ScoreDraft("5.0"), cameraReview = review))
        val library = MatchLibrary(stored)
        // Encoding and then decoding must give equal values for a library, a bare data set and a
        // camera review.
        assertEquals(library, CompetitionJson.decode(CompetitionJson.encode(library)))
        assertEquals(stored, CompetitionJson.decodeData(CompetitionJson.encode(stored)))
        assertEquals(review, CompetitionJson.decodeReview(CompetitionJson.encode(review)))
        val text = CompetitionJson.encode(library)
        // The label "Hit factor" must decode to HIT_FACTOR in place of the stored enum name.
        assertEquals(ScoringMethod.HIT_FACTOR, CompetitionJson.decodeData(CompetitionJson.encode(stored).replace("\"POINTS\"", "\"Hit factor\"")).method)
        // Each case edits the encoded text with a plain string replace, so it works only while the
        // encoder writes `"key": value` with one space. If the format changes, the replace does
        // nothing, decoding succeeds and the test fails.
        for (broken in listOf(
            text.replace("\"stageID\": \"${stage.id}\"", "\"stageID\": \"${newID()}\""), // orphan scorecard
            text.replace(bob.id, ann.id), // duplicate identities
            text.replace(ann.id, "1-1-1-1-1"),
            text.replace("\"requiredHits\": 4", "\"requiredHits\": 4.5"),
            text.replace("\"POINTS\"", "\"FASTEST\""),
            text.replace("\"version\": 1", "\"version\": 2"),
            text.replace("\"seconds\": 5.0", "\"seconds\": \"5\""),
            "[]",
        )) assertThrows { CompetitionJson.decode(broken) }
    }

    @Test fun atomicStore() {
        // The competition directory does not exist yet; load must create both the directory and
        // the file.
        val file = File(folder.root, "competition/matches.json")
        val store = AtomicMatchStore(file)
        val created = store.load()
        assertTrue(file.isFile)
        assertEquals(created, AtomicMatchStore(file).load())
        // update changes only the match with the given id, and an unknown id is refused.
        val saved = store.update(created.activeMatchID) { it.upsertStage(stage) }
        assertEquals(saved, store.load())
        assertThrows { store.update(newID()) { it.copy(name = "Other") } }
        assertThrows { store.saveScore(saved.activeMatchID, score(ann, 1, 0, 1.0), true) }
        val before = file.readBytes()
        // The second constructor argument here throws on the store's write path. The file must
        // keep its earlier bytes, and no temporary file may remain beside it.
        val failing = AtomicMatchStore(file) { error("disk full") }
        assertThrows { failing.modify { it.create("Lost") } }
        assertArrayEquals(before, file.readBytes())
        assertEquals(listOf("matches.json"), file.parentFile!!.list()!!.toList())
        // A corrupt file makes load fail rather than being replaced with a fresh library.
        file.writeText("{ not json")
        assertThrows { store.load() }
    }

    @Test fun timerFramesAndStrings() {
        // The frame for string 513, shot 1, reads "001.20" as 120 centiseconds for both the
        // cumulative and the split time.
        val first = Kst1000Shot.parse(timerFrame(513, 1, "001.20", "001.20"))!!
        assertEquals(Kst1000Shot(513, 1, 120, 120), first)
        // A 19-byte frame, a non-zero trailing byte, a letter, a comma decimal, shot index 0 and
        // all-zero times are each refused.
        assertNull(Kst1000Shot.parse(timerFrame(513, 1, "001.20", "001.20").copyOf(19)))
        assertNull(Kst1000Shot.parse(timerFrame(513, 1, "001.20", "001.20").also { it[19] = 1 }))
        assertNull(Kst1000Shot.parse(timerFrame(513, 1, "0a1.20", "001.20")))
        assertNull(Kst1000Shot.parse(timerFrame(513, 1, "001,20", "001.20")))
        assertNull(Kst1000Shot.parse(timerFrame(513, 0, "001.20", "001.20")))
        assertNull(Kst1000Shot.parse(timerFrame(513, 1, "000.00", "000.00")))
        // The string collects shots in order and returns the cumulative times in seconds so far.
        val string = Kst1000String(513)
        assertEquals(listOf(1.2), string.accept(first))
        // The split of 85 equals 205 − 120, which agrees with the first shot.
        val second = Kst1000Shot.parse(timerFrame(513, 2, "002.05", "000.85"))!!
        assertEquals(listOf(1.2, 2.05), string.accept(second))
        // a replayed frame changes nothing; a conflicting one, a gap or another string is refused
        assertEquals(listOf(1.2, 2.05), string.accept(second))
        // A split of 80 conflicts with the stored shot 2, index 4 skips shot 3, and a split of 90
        // disagrees with 300 − 205 = 95.
        assertNull(string.accept(second.copy(splitCentiseconds = 80)))
        assertNull(string.accept(Kst1000Shot(513, 4, 300, 95)))
        assertNull(string.accept(Kst1000Shot(513, 3, 300, 90)))
        assertNull(string.accept(Kst1000Shot(514, 3, 300, 95)))
        assertEquals(listOf(1.2, 2.05, 3.0), string.accept(Kst1000Shot(513, 3, 300, 95)))
    }

    @Test fun photoPolicies() {
        // This input is refused by PhotoApplyPolicy yet permitted by WholePhotoAcceptance; each
        // copy below changes one named field and is then refused.
        val input = PhotoApplyPolicy.Input(true, 5, 4, 0, 4, false, true, false, false, 0, 10)
        assertFalse(PhotoApplyPolicy.permits(input))
        assertTrue(WholePhotoAcceptance.permits(input))
        assertFalse(WholePhotoAcceptance.permits(input.copy(mappedConfirmed = 3)))
        assertFalse(WholePhotoAcceptance.permits(input.copy(registered = false)))
        assertFalse(WholePhotoAcceptance.permits(input.copy(expectedRounds = 3)))
        assertFalse(WholePhotoAcceptance.permits(input.copy(proposalLimitReached = true)))
        assertFalse(WholePhotoAcceptance.permits(input.copy(previousRounds = 6)))
        // 5 and 4 give 1 when the third argument equals the second; a mismatch or a null first
        // argument gives null.
        assertEquals(1, WholePhotoAcceptance.displayedMissing(5, 4, 4, false))
        assertNull(WholePhotoAcceptance.displayedMissing(5, 4, 3, false))
        assertNull(WholePhotoAcceptance.displayedMissing(null, 4, 4, false))
        // The index of the matching id is dropped, and a list with duplicate ids is refused.
        assertEquals(listOf(0, 2), PhotoBatchPolicy.retainedIndices(listOf("a", "b", "c"), "b"))
        assertThrows { PhotoBatchPolicy.retainedIndices(listOf("a", "a"), "b") }
        assertEquals(PhotoDraftSummary.Value(2, 1, 1, 14), PhotoDraftSummary.project(true, listOf("A", "A", "C", "D")))
        assertEquals(16, PhotoDraftSummary.project(true, listOf("A", "A", "C", "D"), major = true)!!.rawPoints)
        // A miss in the list makes the projection null rather than a partial value.
        assertNull(PhotoDraftSummary.project(true, listOf("A", "M")))
        assertEquals(PhotoDraftSummary.Coverage(1, true), PhotoDraftSummary.coverage(3, 2, false))
        val one = target("t1"); val two = target("t2")
        // The replaced target moves to the end of the batch.
        assertEquals(listOf(two, one), CompetitionPhotoBatch.replacing(listOf(one, two), one))
        assertTrue(CompetitionPhotoBatch.readyForStage(CameraReview(targets = listOf(one, two)), 4))
        assertFalse(CompetitionPhotoBatch.readyForStage(CameraReview(targets = listOf(one)), 4))
        // a repeated shot id or a count that disagrees with the shots refuses the target
        assertFalse(one.copy(shots = one.shots + one.shots).validReviewedObservation)
        assertFalse(one.copy(counts = CameraCounts(0, 0, 0, 1)).validReviewedObservation)
        assertFalse(one.copy(reviewed = false).validReviewedObservation)
        assertFalse(CameraReview(targets = listOf(one, one)).validReviewedObservation)
    }

    /**
     * Builds one reviewed target holding a single manual A shot with a fresh id, whose counts
     * agree with that shot.
     */
    private fun target(id: String) = CameraTarget(
        id, CameraAlignment("four_corner_homography", true),
        listOf(CameraShot(newID(), 0.5, 0.4, 0.01, 0.01, "A", 5, null, "manual")),
        CameraCounts(1, 0, 0, 1), false, true
    )

    /**
     * Any exception counts as a refusal, so these checks do not tell one failure reason from
     * another.
     */
    private fun assertThrows(block: () -> Unit) {
        assertTrue("expected a refusal", runCatching(block).isFailure)
    }
}

/** A 20-byte timer notification: string id (little-endian), shot index, then cumulative and split times as text. */
internal fun timerFrame(stringId: Long, index: Int, cumulative: String, split: String): ByteArray {
    // The bytes are laid out with the id at offsets 0–3, the index at 4, six characters of
    // cumulative text at 5–10 and six of split text at 11–16. Bytes 17–19 stay zero, which the
    // test relies on when it sets byte 19.
    val bytes = ByteArray(20)
    // Least significant byte first: 513 becomes 01 02 00 00.
    for (offset in 0..3) bytes[offset] = (stringId shr (offset * 8)).toByte()
    bytes[4] = index.toByte()
    cumulative.toByteArray().copyInto(bytes, 5)
    split.toByteArray().copyInto(bytes, 11)
    return bytes
}

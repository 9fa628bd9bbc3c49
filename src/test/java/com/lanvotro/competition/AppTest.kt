/*
 * Drives the competition screens end to end through Compose semantics. Each test either seeds a
 * CompetitionData through the view model or works the screen by tapping and typing, then checks
 * both the visible text and the view model's data. Small helpers find nodes by text, field label,
 * content description or dialog ancestry, and shared() pulls the text out of the chooser Intent
 * that sharing starts. Persistence is checked by recreating the activity or by building a second
 * CompetitionVM over the same files folder.
 */
package com.lanvotro.competition

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.competition.core.CompetitionData
import com.lanvotro.competition.core.CompetitionJson
import com.lanvotro.competition.core.Person
import com.lanvotro.competition.core.ScoringMethod
import com.lanvotro.competition.core.Stage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Drives jobs 1 to 7 and 10 through MainActivity's screen. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Order 0 clears the static caches before the compose rule launches MainActivity, so the view
     * model is built for this test's Application.
     */
    @get:Rule(order = 0) val fresh = FreshProcessState()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so after the activity is recreated it returns the view
     * model of the current activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[CompetitionVM::class.java]

    private fun node(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text)
    /**
     * index picks among nodes with the same text in tree order; scrolling first lets a node below
     * the visible area take the click.
     */
    private fun tap(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()
    private fun press(text: String) = node(text).performClick()
    /**
     * Matches the editable field whose label or current text equals label, and replaces its whole
     * content, so an empty value clears it.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * index counts the Entry actions buttons from the top of the screen; the action is then
     * pressed in the menu that opens.
     */
    private fun menu(index: Int, action: String) {
        rule.onAllNodesWithContentDescription("Entry actions")[index].performScrollTo().performClick()
        press(action)
    }
    /**
     * Limited to nodes inside a dialog, so it cannot hit another Delete node on the screen
     * beneath.
     */
    private fun confirm() = rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
    /**
     * Consumes the next started activity, which must be a chooser, and returns the wrapped send
     * Intent's EXTRA_TEXT; a missing extra fails the test with a null-pointer error.
     */
    private fun shared(): String {
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }
    /**
     * Replaces the whole match on the UI thread. The default stage asks for 4 hits in 4 rounds
     * with at most 20 points, and the method is hit factor.
     */
    private fun seed(vararg people: Person, stage: Stage = Stage(name = "Stage 1", requiredHits = 4, rounds = 4, maximumPoints = 20.0)) {
        rule.runOnUiThread { vm.change { CompetitionData("Club match", ScoringMethod.HIT_FACTOR, listOf(stage), people.toList()) } }
    }

    @Test fun startCreatesArchiveAndShowsBetaNote() {
        node("Production scoring requires the separately configured Play release.").assertExists()
        // The archive file exists right after launch, before any edit.
        assertTrue(File(rule.activity.filesDir, "competition/matches.json").isFile)
        node("Untitled competition · active").assertExists()
    }

    @Test fun matchesCreateSearchPickDeleteAndUndo() {
        tap("New match")
        node("Untitled competition · active").assertExists()
        // The starting match plus the new one.
        assertEquals(2, vm.library.matches.size)
        rule.runOnUiThread { vm.change { it.copy(name = "Spring Cup") } }
        // The active match is now Spring Cup; the lowercase query still finds it, and the count of
        // 0 shows the untitled match is filtered out.
        type("Search matches", "spring")
        rule.onAllNodesWithText("Untitled competition", substring = true).assertCountEquals(0)
        type("Search matches", "")
        // Select on the second entry enters selection mode, which the Done node marks; the tap
        // that follows is expected to leave that mode and make the match active.
        menu(1, "Select")
        node("Done").assertExists()
        tap("Untitled competition")
        node("Done").assertDoesNotExist()
        node("Untitled competition · active").assertExists()
        assertEquals("Untitled competition", vm.data.name)
        menu(1, "Delete")
        node("Confirm deletion").assertExists()
        confirm()
        assertEquals(1, vm.library.matches.size)
        // Undo brings the count back from 1 to 2; cancelling a later deletion leaves it at 2.
        tap("Undo deletion")
        assertEquals(2, vm.library.matches.size)
        menu(0, "Delete")
        press("Cancel")
        assertEquals(2, vm.library.matches.size)
    }

    @Test fun matchSetupRenamesChoosesMethodAndContinues() {
        tap("Match setup")
        type("Name", "Regional")
        press("Time")
        press("Save")
        assertEquals("Regional", vm.data.name)
        assertEquals(ScoringMethod.TIME, vm.data.method)
        node("Time").assertExists()
        tap("Continue in Stages")
        node("Add stage").assertExists()
    }

    @Test fun stagesAddRefuseEditDeleteAndScore() {
        seed(Person(name = "Ann", squad = "Alpha"))
        tab("Stages")
        tap("Add stage")
        type("Name", "Speed")
        type("Required hits", "8")
        type("Rounds", "6")
        type("Maximum points", "40")
        // 6 rounds are fewer than the 8 required hits, so Save is refused with the rule message
        // shown next.
        press("Save")
        node("A stage needs a name, 1 to 200 required hits, rounds from the required hits to 500, maximum points above 0 up to 10,000 and, if given, a positive benchmark time.").assertExists()
        type("Rounds", "10")
        press("Save")
        assertEquals(listOf("Stage 1", "Speed"), vm.data.stages.map { it.name })
        menu(1, "Edit")
        type("Benchmark time (optional)", "7.5")
        press("Save")
        assertEquals(7.5, vm.data.stages[1].benchmarkTime!!, 0.0)
        // Deleting entry 0 removes the seeded Stage 1, leaving Speed as the only stage to score.
        menu(0, "Delete")
        confirm()
        assertEquals(listOf("Speed"), vm.data.stages.map { it.name })
        tap("Score stage")
        node("Ann · Alpha").assertExists()
        tap("Open scorecard")
        node("Speed · Alpha").assertExists()
        tap("Done")
        tap("Back to stages")
        node("Add stage").assertExists()
    }

    @Test fun competitorsAndSquads() {
        tab("Competitors")
        tap("Add squad")
        type("Name", "Alpha")
        press("Save")
        // Index 1 picks the second Add competitor button, which files the competitor under the new
        // Alpha squad; the first button leaves the competitor Unassigned, as Bob shows.
        tap("Add competitor", 1)
        // A blank name is refused with the message checked below.
        type("Name", " ")
        press("Save")
        node("Enter a competitor name of up to 100 characters.").assertExists()
        type("Name", "Ann")
        press("Save")
        assertEquals(listOf("Alpha"), vm.data.people.map { it.squad })
        tap("Add competitor")
        type("Name", "Bob")
        press("Save")
        assertEquals("Unassigned", vm.data.people[1].squad)
        // The fourth Entry actions menu edits a competitor and sets the squad to Alpha, so both
        // competitors share one squad before the rename.
        menu(3, "Edit")
        type("Squad", "Alpha")
        press("Save")
        menu(0, "Edit")
        // Renaming the squad carries over to each competitor in it, so both read Bravo.
        type("Name", "Bravo")
        press("Save")
        assertEquals(listOf("Bravo", "Bravo"), vm.data.people.map { it.squad })
        // Deleting a competitor archives it instead of removing it, and Restore makes both active
        // again.
        menu(1, "Delete")
        confirm()
        assertTrue(vm.data.people[0].archived)
        tap("Restore")
        assertEquals(2, vm.data.activePeople.size)
        // Deleting the selected squad moves its competitors back to Unassigned.
        menu(0, "Select")
        press("Delete")
        confirm()
        assertEquals(listOf("Unassigned", "Unassigned"), vm.data.people.map { it.squad })
        tap("Add squad")
        // The name clashes with Unassigned despite the lower case, so the comparison ignores case.
        type("Name", "unassigned")
        press("Save")
        node("Enter a squad name of up to 80 characters that no other squad uses.").assertExists()
    }

    @Test fun scorecardSavesTimingHitsAndSurvivesRestart() {
        val ann = Person(name = "Ann", squad = "Alpha")
        seed(ann)
        tab("Stages")
        tap("Score stage")
        tap("Open scorecard")
        type("Time (seconds)", "4.0")
        type("Cumulative shot times (comma separated)", "1.0, 2.5, 4.0")
        // The third editable field set to 3 and the third + button pressed once give a = 3 and c =
        // 1, as asserted after the restart.
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("3")
        tap("+", 2)
        node("4 / 4 hits accounted for · Complete").performScrollTo().assertExists()
        // Hit factor is net score over time: 18.0 / 4.0 = 4.50. The splits are 2.5 - 1.0 and 4.0 -
        // 2.5, and the first shot is the first cumulative time.
        node("Net score 18.0 · Hit factor 4.50").assertExists()
        node("Splits: 1.50 · 1.50 s").assertExists()
        node("First shot 1.00 s").assertExists()
        // After the recreate, a new CompetitionVM reads the archive from disk, proving the score
        // was written and not only held in memory.
        rule.activityRule.scenario.recreate()
        val saved = CompetitionVM(ApplicationProvider.getApplicationContext<Application>()).data.scores.single()
        assertEquals(listOf(1.0, 2.5, 4.0), saved.shotTimes)
        assertEquals(3 to 1, saved.a to saved.c)
        tab("Stages")
        tap("Score stage")
        tap("Edit scorecard")
        menu(0, "Share")
        // The shared JSON decodes to the same score that was saved.
        assertEquals(saved, CompetitionJson.decodeData(shared()).scores.single())
        // an extra time component makes the time the sum of its parts; the menu edits or deletes it
        type("Cumulative shot times (comma separated)", "")
        // With shot times cleared, + adds a second time component, and 4.0 + 1.5 gives the 5.5 s
        // total.
        tap("+")
        type("Time 2", "1.5")
        node("Calculated time").assertExists()
        assertEquals(5.5, vm.data.scores.single().seconds!!, 1e-9)
        menu(1, "Edit")
        // Editing the first component to 2.0 gives 2.0 + 1.5 = 3.5; deleting the other component
        // then leaves 2.0.
        rule.onAllNodes(hasSetTextAction() and hasText("Seconds"))[0].performTextReplacement("2.0")
        press("Save")
        assertEquals(3.5, vm.data.scores.single().seconds!!, 1e-9)
        menu(2, "Delete")
        assertEquals(2.0, vm.data.scores.single().seconds!!, 1e-9)
        // The confirmed Delete from the first menu clears the scorecard's time and hits, while the
        // score entry itself remains.
        menu(0, "Delete")
        confirm()
        assertNull(vm.data.scores.single().seconds)
        assertEquals(0, vm.data.scores.single().a)
    }

    @Test fun resultsRankByMethodAndShare() {
        val ann = Person(name = "Ann", squad = "Alpha"); val bob = Person(name = "Bob", squad = "Alpha")
        seed(ann, bob)
        rule.runOnUiThread {
            val stage = vm.data.stages.single()
            vm.saveScore(vm.library.activeMatchID, com.lanvotro.competition.core.Score(stageID = stage.id, personID = ann.id, a = 4, seconds = 5.0), false)
            vm.saveScore(vm.library.activeMatchID, com.lanvotro.competition.core.Score(stageID = stage.id, personID = bob.id, a = 4, seconds = 4.0), false)
        }
        tab("Results")
        node("Stage 1 · Complete").performScrollTo().assertExists()
        // Bob's 5.00 at 4.0 s and Ann's 4.00 at 5.0 s both correspond to 20 points, and Ann's
        // 80.0% is 4.00 / 5.00. Each line is expected twice on the Results screen.
        rule.onAllNodesWithText("1. Bob · 5.00 · 100.0%").assertCountEquals(2)
        rule.onAllNodesWithText("2. Ann · 4.00 · 80.0%").assertCountEquals(2)
        tap("Share match and results JSON")
        // The shared JSON carries both scores.
        assertEquals(2, CompetitionJson.decodeData(shared()).scores.size)
    }

    @Test fun unreadableArchiveOpensReadOnlyAndSaveFailureAsks() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val file = File(app.filesDir, "competition/matches.json")
        // Unparseable JSON opens the view model read-only: error is set, change returns false, and
        // the file keeps its exact bytes.
        val bytes = "{ broken".toByteArray()
        file.writeBytes(bytes)
        val readOnly = CompetitionVM(app)
        assertNotNull(readOnly.error)
        assertEquals(false, readOnly.change { it.copy(name = "Changed") })
        assertArrayEquals(bytes, file.readBytes())
        file.delete()
        // a write that fails shows Save needs attention until Keep editing
        file.mkdirs()
        // A directory now sits where the archive file goes, so saving the new match fails and
        // raises Save needs attention; Keep editing clears vm.error.
        tap("New match")
        node("Save needs attention").assertExists()
        press("Keep editing")
        assertNull(vm.error)
    }

    /**
     * Only the tab is selectable, so a button or heading with the same title is not matched.
     */
    private fun tab(title: String) = rule.onNode(hasText(title) and androidx.compose.ui.test.isSelectable()).performClick()
}

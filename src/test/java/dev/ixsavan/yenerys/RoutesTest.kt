/*
 * Exercises the Routes and History pages. The places' ids equal their names, so landmarks can name
 * places directly. route() stores a route whose landmarks each carry a "Go to" instruction and 20
 * steps. stored() reads a route back by name and fails unless exactly one route matches.
 */
package dev.ixsavan.yenerys

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutesTest : AppTest() {
    private val places = listOf("Gate", "Fountain", "Bench", "Cafe").map { Place(id = it, name = it) }
    private fun route(name: String, vararg stops: String, ready: Boolean = false, created: Long = 0) =
        Route(name = name, ready = ready, created = created, landmarks = stops.map { Landmark(it, "Go to $it", 20) }).also(repo::route)
    private fun stored(name: String) = repo.archive.value.routes.single { it.name == name }

    @Test fun routesAreListedReviewedAndMarkedUnavailable() {
        onboard(); places.forEach(repo::place)
        route("Old walk", "Gate", "Bench", created = 1); route("New walk", "Gate", "Fountain", created = 2)
        repo.route(Route(name = "Hidden revision", parent = "x"))
        // Routes are listed newest creation first; a route with a parent is a kept revision and
        // stays off the list.
        click("Routes"); assertTrue(y("New walk") < y("Old walk")); compose.onNodeWithText("Hidden revision").assertDoesNotExist()
        click("Open New walk"); shows("1. Gate. Go to Gate 20 steps, unknown"); shows("Draft: needs review")
        click("Mark reviewed"); assertTrue(stored("New walk").ready); assertNotNull(stored("New walk").reviewed)
        click("Mark unavailable"); assertTrue(stored("New walk").unavailable)
        // Following an unavailable route fails a require check, and the dialog shows that check's
        // default message.
        click("Follow without location"); shows("Failed requirement"); click("OK")
        click("Mark available"); assertFalse(stored("New walk").unavailable)
        type("Caution", "Roadworks at the fountain"); assertEquals("Roadworks at the fountain", stored("New walk").caution)
    }

    @Test fun landmarkEditRevisesAndKeepsTheOldRevision() {
        onboard(); places.forEach(repo::place); route("Walk", "Gate", "Bench", ready = true)
        click("Routes"); click("Open Walk"); click("Edit landmark 2")
        // Non-numeric steps are refused with a dialog, and nothing is saved.
        type("Steps", "many"); click("Save"); shows("Invalid step count"); click("OK")
        type("Instruction", "Bench under the oak"); type("Steps", "55"); click("Save")
        val walk = stored("Walk")
        assertEquals(Landmark("Bench", "Bench under the oak", 55, "Manual count"), walk.landmarks[1])
        // Editing a landmark raises the revision to 2 and sends the route back to review. The
        // earlier version is kept under the suffixed name, with this route's id as its parent.
        assertEquals(2, walk.revision); assertFalse(walk.ready)
        assertEquals(walk.id, stored("Walk · revision 1").parent); shows("Earlier revision: Walk · revision 1")
    }

    @Test fun sharedSegmentIsAttachedThenDetached() {
        onboard(); places.forEach(repo::place)
        route("Park", "Fountain", "Bench", "Cafe", ready = true); route("Home to park", "Gate", "Fountain")
        click("Routes"); click("Open Home to park"); click("Attach shared segment")
        click("Park"); shows("Selected: Park")
        // Fountain to Cafe are Park's positions 1 to 3. Fountain is already the last stop of Home
        // to park, so it is joined once, giving four landmarks.
        click("From 1. Fountain"); click("To 3. Cafe"); click("Attach")
        val joined = stored("Home to park")
        assertEquals(listOf("Gate", "Fountain", "Bench", "Cafe"), joined.landmarks.map { it.placeId })
        assertEquals(SharedLink(stored("Park").id, 1, 0, 2, 1, 3), joined.shared.single())
        click("Detach shared segments")
        // Detaching removes only the link; the copied landmarks stay.
        assertTrue(stored("Home to park").shared.isEmpty()); assertEquals(4, stored("Home to park").landmarks.size)
    }

    @Test fun historyIsNewestFirstWithNotes() {
        onboard()
        repo.change { it.copy(history = listOf(History(routeName = "Monday walk", started = 0, ended = 1000, confirmedArrival = true), History(routeName = "Friday walk", started = 0, ended = 9000, confirmedArrival = false))) }
        // Friday's entry ended at 9000, after Monday's at 1000, so it is listed first.
        click("History"); assertTrue(y("Friday walk") < y("Monday walk")); shows("Ended without arrival confirmation")
        // Index 1 is the second note field, which belongs to Monday walk in the order just
        // checked.
        compose.onAllNodes(androidx.compose.ui.test.hasText("Journey review note"))[1].performTextReplacement("Took the long way")
        assertEquals("Took the long way", repo.archive.value.history.single { it.routeName == "Monday walk" }.note)
    }
}

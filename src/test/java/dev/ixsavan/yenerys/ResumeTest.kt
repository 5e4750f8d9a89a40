/*
 * Checks startup over saved files. A Repository built directly on the application writes
 * preferences, places, a route and a Following session. MainActivity is then launched through
 * ActivityScenario, which is why the compose rule starts empty. The tests check that the session
 * comes back marked interrupted and resumes in Recovery, and that an unreadable library file is
 * reported and left as it was.
 */
package dev.ixsavan.yenerys

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app is started over files that an earlier run left behind. */
@RunWith(RobolectricTestRunner::class)
class ResumeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: YenerysApp = ApplicationProvider.getApplicationContext()

    @Test fun interruptedJourneyResumesManually() {
        Repository(app).run {
            preferences(Preferences(onboarded = true))
            // The copy gets id "b" so the route's second landmark can refer to it by that id.
            val place = Place(name = "Gate"); place(place); place(place.copy(id = "b", name = "Bench"))
            val route = Route(name = "Park loop", ready = true, landmarks = listOf(Landmark(place.id), Landmark("b")))
            route(route); session(Session(route.id, JourneyState.Following, index = 0))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            assertEquals(true, app.repository.session.value!!.interrupted)
            compose.onNodeWithText("Interrupted: Park loop").assertExists()
            compose.onNodeWithText("Resume manually").performClick(); compose.waitForIdle()
            val session = app.repository.session.value!!
            assertFalse(session.interrupted); assertEquals(JourneyState.Recovery, session.state)
            // The session stood at index 0, so the next landmark to confirm is the bench, numbered
            // 2.
            compose.onNodeWithText("Confirm 2: Bench").assertExists()
        }
    }

    @Test fun unreadableLibraryIsShownAndKept() {
        File(app.filesDir, "library.json").writeText("{broken")
        File(app.filesDir, "preferences.json").writeText("""{"onboarded":true}""")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Saved data could not be read", substring = true).assertExists()
            // The file must keep its broken text, so failing to read it does not overwrite it.
            assertEquals("{broken", File(app.filesDir, "library.json").readText())
        }
    }
}

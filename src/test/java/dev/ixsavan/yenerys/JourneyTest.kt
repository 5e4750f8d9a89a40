/*
 * Drives recording and following through the screen, the JourneyService and the coordinator.
 * service() builds and starts the service under Robolectric, optionally with the action a
 * notification button sends. later() moves the main looper clock forward so that timed checks run.
 * reviewedRoute() stores two placed landmarks and an eleven-point trace, which the follow tests
 * open from the Routes page. After each step a test checks the session state in the repository and
 * the last spoken text.
 */
package dev.ixsavan.yenerys

import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class JourneyTest : AppTest() {
    /**
     * create() and then startCommand(0, 1) run onCreate and onStartCommand with start id 1; the
     * built service is returned so that a test can destroy it.
     */
    private fun service(action: String? = null) =
        Robolectric.buildService(JourneyService::class.java, Intent(app, JourneyService::class.java).setAction(action)).create().startCommand(0, 1).get()
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Two places with fixes and a trace between them, reviewed, as the Routes page would leave it. */
    private fun reviewedRoute(): Route {
        val start = Place(name = "Front door", fix = Fix(52.0, 13.0, 5.0, 0)); val end = Place(name = "Bakery", fix = Fix(52.001, 13.0, 5.0, 0))
        repo.place(start); repo.place(end)
        // Each point lies 0.0001 degrees north of the last and 3 s later, so index 0 sits at the
        // front door and index 10 at the bakery.
        val trace = (0..10).map { TracePoint(Fix(52.0 + it * 0.0001, 13.0, 5.0, it * 3000L)) }
        // The bakery landmark carries a manual count of 110 steps and trace index 10, the last
        // point; also(repo::route) stores the route before returning it.
        return Route(name = "To the bakery", ready = true, trace = trace, landmarks = listOf(Landmark(start.id, "Turn left", traceIndex = 0), Landmark(end.id, "Door on the right", 110, "Manual count", 10))).also(repo::route)
    }

    @Test fun recordsRouteFromFixesStepsAndMarks() {
        onboard(); grantLocation()
        val detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)
        // A step detector is registered before the service starts, which is what lets the tracking
        // report steps as available.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(detector)
        type("Route name", "To the bakery"); click("Start recording")
        assertEquals(JourneyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        service(); assertTrue(engine.live.value.tracking && engine.live.value.stepsAvailable)
        later(5); simulateFix(52.0, 13.0, ageSeconds = 4)
        click("Mark place"); type("Name", "Front door"); click("Save")
        click("Start segment count")
        (1..30L).forEach { shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(detector).setValues(floatArrayOf(1f)).setTimestamp(it).build()) }
        // The thirty detector events sent after the segment count started become the 30 steps on
        // the second landmark, with the sensor named as their source.
        simulateFix(52.0002, 13.0)
        click("Mark place"); type("Name", "Bakery"); click("Save")
        click("Finish")
        val route = repo.archive.value.routes.single()
        assertEquals(listOf("Front door", "Bakery"), route.landmarks.map { engine.place(it.placeId)?.name })
        assertEquals(30, route.landmarks[1].steps); assertEquals("Step sensor", route.landmarks[1].stepSource)
        // Two fixes give two trace points, and the recording is saved as an unreviewed draft with
        // the session cleared.
        assertEquals(2, route.trace.size); assertFalse(route.ready); assertNull(repo.session.value)
        assertTrue(spoken().startsWith("Recording saved as a draft"))
    }

    @Test fun followsWithFixesConfirmsAsksAndLogsHistory() {
        onboard(); grantLocation(); val route = reviewedRoute()
        click("Routes"); click("Open To the bakery"); click("Follow")
        service()
        // Tracking starts without a position, so guidance waits for a confirmed landmark.
        assertEquals(JourneyState.Uncertain, repo.session.value!!.state)
        // The state moves to Following only on the manual confirmation that follows this fix.
        simulateFix(52.0002, 13.0, ageSeconds = 8); click("Confirm 1: Front door")
        assertEquals(JourneyState.Following, repo.session.value!!.state)
        click("What is next"); assertTrue(spoken().startsWith("Next: Bakery. Door on the right"))
        click("Where am I"); assertTrue(spoken().startsWith("Following. Good estimate. Last confirmed landmark: Front door"))
        click("Which way"); assertTrue(spoken().startsWith("Confirm your orientation"))
        click("Progress"); assertTrue(spoken().startsWith("1 landmarks remain"))
        click("Repeat"); assertTrue(spoken().startsWith("1 landmarks remain"))
        // Three seconds later a fix at the bakery's own position reaches the end of the last
        // segment, so the state becomes NearDestination and that notice is spoken.
        later(3); simulateFix(52.001, 13.0)
        assertEquals(JourneyState.NearDestination, repo.session.value!!.state); assertTrue(spoken().startsWith("Near your destination"))
        shows("Near your destination")
        click("Confirm next landmark"); assertEquals(JourneyState.Arrived, repo.session.value!!.state)
        click("End journey")
        assertTrue(repo.archive.value.history.single().let { it.routeName == route.name && it.confirmedArrival })
    }

    @Test fun followsManuallyThroughCrossingRecoveryAndPause() {
        onboard(); reviewedRoute()
        click("Routes"); click("Open To the bakery"); click("Follow without location")
        // Following without location starts no service.
        assertTrue(shadowOf(app).nextStartedService == null)
        assertEquals(JourneyState.Uncertain, repo.session.value!!.state)
        click("Crossing"); assertEquals(JourneyState.Crossing, repo.session.value!!.state)
        click("Recovery"); assertEquals(JourneyState.Recovery, repo.session.value!!.state)
        click("Pause or resume"); assertEquals(JourneyState.Paused, repo.session.value!!.state)
        // The second press resumes into Recovery, which was the state before the pause here.
        click("Pause or resume"); assertEquals(JourneyState.Recovery, repo.session.value!!.state)
        click("Confirm 2: Bakery"); assertEquals(JourneyState.Arrived, repo.session.value!!.state)
        click("End journey"); assertNull(repo.session.value)
    }

    @Test fun serviceActionsWarningsAndFailures() {
        onboard(); val route = reviewedRoute()
        engine.startFollowing(route, manual = true)
        // Location permission is not yet granted, so this first start only announces that tracking
        // is unavailable.
        service(); assertTrue(spoken().startsWith("Position tracking unavailable: Location permission unavailable"))
        grantLocation(); val running = service()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(listOf("What is next", "Pause or resume", "Mark place"), notification.actions.map { it.title.toString() })
        service("repeat"); assertTrue(spoken().startsWith("Next: Bakery"))
        service("pause"); assertEquals(JourneyState.Paused, repo.session.value!!.state)
        // The mark action adds a third place to the two from reviewedRoute.
        service("mark"); assertEquals(3, repo.archive.value.places.size)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15))
        // The sticky broadcast reports 15 percent, and the warning is spoken once the clock has
        // moved 6 s.
        later(6); assertTrue(spoken().startsWith("Battery reserve reached: 15 percent"))
        running.onDestroy(); assertFalse(engine.live.value.tracking)
    }

    @Test fun homeShowsStatusAndRefreshesQualityOnResume() {
        onboard()
        // The phone's clock is real here: a fix 14 s old is good now and uncertain (over 15 s) soon.
        engine.location(Fix(52.0, 13.0, 5.0, System.currentTimeMillis() - 14_000)); compose.waitForIdle()
        shows("Good estimate · Journey tracking off")
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // The real clock must pass 15 s from the fix while the activity is stopped: 14 s plus 1.5
        // s crosses that line, so resuming recomputes the quality.
        Thread.sleep(1500)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        shows("Position uncertain · Journey tracking off")
    }
}

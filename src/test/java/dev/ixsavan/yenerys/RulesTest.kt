/*
 * Tests the rules below the screens directly. These are RouteMatcher's state decisions, Geometry's
 * distances and quality labels, and the coordinator's output choices and step counting. They also
 * include shared segments and revisions, history retention, and import validation of encrypted
 * backups. Places a and b sit 0.001 degrees apart on one meridian, and c has no fix. line is an
 * eleven-point trace between a and b. route() puts its first landmark at trace index 0 and every
 * other landmark at index 10.
 */
package dev.ixsavan.yenerys

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on, below the screens. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: YenerysApp = ApplicationProvider.getApplicationContext()
    private val repo = app.repository
    private val engine = app.coordinator
    private val a = Place(id = "a", name = "Gate", fix = Fix(52.0, 13.0, 5.0, 0))
    private val b = Place(id = "b", name = "Bench", fix = Fix(52.001, 13.0, 5.0, 0))
    private val c = Place(id = "c", name = "Cafe")
    private val line = (0..10).map { TracePoint(Fix(52.0 + it * 0.0001, 13.0, 5.0, 0)) }
    private fun route(vararg stops: String, trace: List<TracePoint> = line, ready: Boolean = true) =
        Route(name = stops.joinToString(), ready = ready, trace = trace, landmarks = stops.mapIndexed { i, id -> Landmark(id, traceIndex = if (i == 0) 0 else 10) })
    /**
     * The argument order differs from Fix: accuracy comes last here but third in Fix.
     */
    private fun fix(lat: Double, lon: Double = 13.0, time: Long = 0, accuracy: Double = 5.0) = Fix(lat, lon, accuracy, time)

    @Test fun matcherNeedsThreeDepartingSamplesAndArrivesOnlyOnTheLastSegment() {
        val matcher = RouteMatcher(); val r = route("a", "b"); val places = listOf(a, b)
        // Each fix lies 0.001 degrees of longitude east, about 68 m at this latitude, 10 s apart;
        // only the third such sample turns Following into Departure.
        val off = listOf(1_000L, 11_000L, 21_000L).map { t -> matcher.evaluate(r, 0, places, fix(52.0005, 13.001, t), t) }
        assertEquals(listOf(JourneyState.Following, JourneyState.Following, JourneyState.Departure), off)
        // reset() clears what the matcher kept from earlier calls, so the next evaluation starts
        // fresh.
        matcher.reset()
        assertEquals(JourneyState.NearDestination, matcher.evaluate(r, 0, places, fix(52.001), 0))
        // On a route that returns to a, reaching b ends only the middle segment, so the state
        // stays Following.
        assertEquals(JourneyState.Following, matcher.evaluate(route("a", "b", "a"), 0, places, fix(52.001, time = 60_000), 60_000))
    }

    @Test fun matcherIsUncertainWithoutUsableEvidence() {
        val places = listOf(a, b, c)
        // Each case lacks usable evidence: an accuracy of 40 m, a gap in the trace, a landmark
        // without a fix, or a jump of about 111 m within 1 s of the previous fix.
        assertEquals(JourneyState.Uncertain, RouteMatcher().evaluate(route("a", "b"), 0, places, fix(52.0005, accuracy = 40.0), 0))
        assertEquals(JourneyState.Uncertain, RouteMatcher().evaluate(route("a", "b", trace = line.mapIndexed { i, p -> p.copy(gap = i == 5) }), 0, places, fix(52.0005), 0))
        assertEquals(JourneyState.Uncertain, RouteMatcher().evaluate(route("a", "c"), 0, places, fix(52.0005), 0))
        val jumping = RouteMatcher(); jumping.evaluate(route("a", "b"), 0, places, fix(52.0), 0)
        assertEquals(JourneyState.Uncertain, jumping.evaluate(route("a", "b"), 0, places, fix(52.001, time = 1000), 1000))
    }

    @Test fun geometryMeasuresRatesAndProjects() {
        assertEquals(111_195.0, Geometry.distance(fix(52.0), fix(53.0)), 1.0)
        // Due east gives bearing 90. In the quality list, 12 m is good, 20 m is limited and 36 m
        // is uncertain. A fix 15,001 ms old is uncertain, and so is a fix timed after now.
        assertEquals(90, Geometry.bearing(fix(0.0, 0.0), fix(0.0, 1.0)))
        assertEquals(listOf("Good estimate", "Limited estimate", "Position uncertain", "Position uncertain", "Position uncertain"),
            listOf(fix(0.0, accuracy = 12.0) to 0L, fix(0.0, accuracy = 20.0) to 0L, fix(0.0, accuracy = 36.0) to 0L, fix(0.0) to 15_001L, fix(0.0, time = 10) to 0L).map { (f, now) -> Geometry.quality(f, now) })
        val outAndBack = listOf(fix(52.0), fix(52.001), fix(52.0))
        // The midpoint lies on both the outward and the return leg, so the projection is marked
        // ambiguous.
        assertTrue(Geometry.project(fix(52.0005), outAndBack)!!.ambiguous)
        // On the single outward leg the point projects 0.0005 degrees along, about 55.6 m, despite
        // its small sideways offset.
        assertEquals(55.6, Geometry.project(fix(52.0005, 13.0001), outAndBack.take(2))!!.along, 0.5)
    }

    @Test fun promptsFollowModeOutputAndWarnings() {
        val spoken = mutableListOf<String>(); val buzzed = mutableListOf<String>()
        engine.speaker = { text, _ -> spoken += text }; engine.haptic = { buzzed += it }
        // Each Preferences call replaces the whole object, so later calls reset mode and warnings
        // to their defaults.
        repo.preferences(Preferences(mode = "On-demand", warnings = false))
        engine.say("routine", explicit = false); engine.say("warning", explicit = false, warning = true); engine.say("asked")
        repo.preferences(Preferences(output = "Haptics only"))
        engine.say("routine quiet", explicit = false); engine.say("asked aloud")
        // Only the explicit requests are spoken, even under haptics only, and the five calls
        // record three landmark buzzes.
        assertEquals(listOf("asked", "asked aloud"), spoken); assertEquals(listOf("landmark", "landmark", "landmark"), buzzed)
        assertEquals("asked aloud", engine.live.value.message)
        // At 0.75 m per step, 100 m is rendered as 135 walking steps.
        repo.preferences(Preferences(stepLength = 0.75)); assertEquals("135 walking steps", engine.formatDistance(100.0))
    }

    @Test fun stepOverrunWarnsOncePerSegmentAndPauseResumesInRecovery() {
        listOf(a, b).forEach(repo::place); val r = route("a", "b").let { it.copy(landmarks = it.landmarks.mapIndexed { i, l -> if (i == 1) l.copy(steps = 20) else l }) }
        repo.route(r); engine.startFollowing(r, manual = true)
        val warnings = mutableListOf<String>(); engine.speaker = { text, warning -> if (warning) warnings += text }
        // The segment expects 20 steps, yet six readings of 20 warn only once.
        repeat(6) { engine.steps(20) }; assertEquals(1, warnings.size)
        // Confirming the first landmark starts a new segment, which can warn once more.
        engine.confirm(0); repeat(4) { engine.steps(20) }; assertEquals(2, warnings.size)
        engine.steps(-5); engine.steps(500); assertEquals(220L, repo.session.value!!.steps)
        // Step readings are not added while the journey is paused.
        engine.pause(); engine.steps(20); assertEquals(220L, repo.session.value!!.steps)
        // The second pause resumes, and the state becomes Recovery.
        engine.pause(); assertEquals(JourneyState.Recovery, repo.session.value!!.state)
        assertThrows(IllegalArgumentException::class.java) { engine.startRecording("Another", false, true) }
    }

    @Test fun sharedLinksSurviveOnlyUnchangedAndSourcesGateFollowing() {
        listOf(a, b, c).forEach(repo::place)
        val source = route("a", "b", "c").also(repo::route)
        // The three refusals are an unreviewed target, an unreviewed source, and a segment whose
        // start and end index are equal.
        assertThrows(IllegalArgumentException::class.java) { repo.attachSegment(route("a", "c", ready = false), source, 0, 1) }
        assertThrows(IllegalArgumentException::class.java) { repo.attachSegment(route("a"), source.copy(ready = false), 0, 1) }
        assertThrows(IllegalArgumentException::class.java) { repo.attachSegment(route("a"), source, 1, 1) }
        val target = route("c", "a").also(repo::route)
        repo.attachSegment(target, source, 0, 2)
        val joined = repo.archive.value.routes.single { it.id == target.id }
        // The target's 11 trace points come first, so the source's indexes 0, 10 and 10 shift to
        // 11, 21 and 21. The source's a replaces the target's last landmark a.
        assertEquals(listOf("c", "a", "b", "c"), joined.landmarks.map { it.placeId }); assertEquals(listOf(0, 11, 21, 21), joined.landmarks.map { it.traceIndex })
        assertThrows(IllegalArgumentException::class.java) { repo.attachSegment(source, joined.copy(ready = true), 1, 2) }
        val reviewed = joined.copy(ready = true).also(repo::route)
        // A revision that only adds a caution keeps the link; changing an instruction inside the
        // shared span drops it.
        assertEquals(1, repo.revise(reviewed.copy(caution = "Steps")).shared.size)
        assertTrue(repo.revise(reviewed.copy(landmarks = reviewed.landmarks.mapIndexed { i, l -> if (i == 2) l.copy(instruction = "Changed") else l })).shared.isEmpty())
        val follower = repo.archive.value.routes.single { it.id == target.id }.copy(ready = true, shared = joined.shared).also(repo::route)
        repo.route(source.copy(unavailable = true))
        // Marking the source unavailable takes the linked target out of its ready state.
        assertFalse(repo.archive.value.routes.single { it.id == target.id }.ready)
        repo.route(source); repo.revise(source)
        // Revising the source after the link was made makes following the linked route fail.
        val refused = assertThrows(IllegalArgumentException::class.java) { engine.startFollowing(follower) }
        assertTrue(refused.message!!.startsWith("A shared segment changed"))
    }

    @Test fun finishedJourneysAreLoggedWithinRetention() {
        listOf(a, b).forEach(repo::place); val r = route("a", "b").also(repo::route)
        repo.preferences(Preferences(retentionDays = 1))
        // This entry ended two days ago, beyond the one-day retention, and it is gone once the new
        // journey is logged.
        repo.change { it.copy(history = listOf(History(routeName = "Old", started = 0, ended = System.currentTimeMillis() - 2 * 86_400_000L, confirmedArrival = true))) }
        engine.startFollowing(r, manual = true); engine.confirm(1); engine.finish()
        assertEquals(listOf("a, b" to true), repo.archive.value.history.map { it.routeName to it.confirmedArrival })
        // Finishing a recording logs no history and clears the session.
        engine.startRecording("Draft", false, true); engine.finish()
        assertEquals(1, repo.archive.value.history.size); assertNull(repo.session.value)
    }

    @Test fun importsAreValidatedDecryptedAndMergedWithFreshIds() {
        val refused = listOf(
            Archive(version = 2), Archive(preferences = Preferences(stepLength = 3.0)), Archive(places = listOf(a, a)),
            Archive(places = listOf(a), routes = listOf(route("a", "b"))),
        ).map { runCatching { repo.validate(it) }.exceptionOrNull()?.message }
        // Each archive breaks one rule: an unknown version, a step length out of range, a repeated
        // place id, or a landmark pointing at the absent place b.
        assertEquals(listOf("Unsupported backup version.", "Invalid preferences.", "Duplicate identifiers.", "Invalid landmark reference or steps."), refused)
        val bytes = Archive(places = listOf(a, b), routes = listOf(route("a", "b")), history = listOf(History(routeName = "x", started = 0, ended = 0, confirmedArrival = false)), preferences = Preferences(units = "Feet")).let { repo.json.encodeToString(Archive.serializer(), it).toByteArray() }
        val sealed = BackupCrypto.encrypt(bytes, "pass".toCharArray())
        // Passphrases are case-sensitive, and the wrong one makes decryption throw.
        assertThrows(Exception::class.java) { BackupCrypto.decrypt(sealed, "Pass".toCharArray()) }
        repo.merge(repo.preview(BackupCrypto.decrypt(sealed, "pass".toCharArray())))
        val merged = repo.archive.value
        assertTrue(merged.places.none { it.id == "a" || it.id == "b" }); assertEquals(merged.places.map { it.id }.toSet(), merged.routes.single().landmarks.map { it.placeId }.toSet())
        // Merged places get fresh ids that the route's landmarks follow, the route's name gains "
        // (imported)", no history is taken over, and merge does not apply the backup's Feet units.
        assertEquals("a, b (imported)", merged.routes.single().name); assertTrue(merged.history.isEmpty()); assertEquals("Walking steps", repo.preferences.value.units)
    }
}

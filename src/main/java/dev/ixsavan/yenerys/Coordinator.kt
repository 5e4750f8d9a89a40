/*
 * Coordinates a single navigation session at a time, either recording a route or following a saved
 * one. Step deltas, location fixes and user commands update the session and routes held in the
 * repository and a live state flow. Prompts go through say, which decides whether speech and
 * haptics fire. Recording adds trace points and landmarks to the route, while following lets
 * RouteMatcher move the journey state between landmarks that the user confirms. The gap,
 * countStart, overrunWarned and matcher fields carry state between calls, and a start call
 * requires that no session exists until finish clears it.
 */
package dev.ixsavan.yenerys

import android.app.Application
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.roundToInt
import kotlin.math.max

class Coordinator(private val app: Application, val repo: Repository) {
    /**
     * Observers read the read-only live view; every change goes through update, which hands the
     * current value to the transform and stores the result.
     */
    private val _live = MutableStateFlow(LiveState())
    val live = _live.asStateFlow()
    private val matcher = RouteMatcher()
    var lastPrompt = "No instruction yet."; private set
    /**
     * Time in milliseconds of the last routine detailed prompt; it starts at 0, so the first
     * eligible fix in Detailed mode prompts at once.
     */
    private var lastRoutine = 0L

    /**
     * Receives the message and its warning flag; while null, nothing is spoken.
     */
    var speaker: ((String, Boolean) -> Unit)? = null
    var haptic: ((String) -> Unit)? = null
    /**
     * Step total at which the current segment count began; null means no count is running.
     */
    private var countStart: Long? = null

    fun update(transform: (LiveState) -> LiveState) { _live.value = transform(_live.value) }

    /**
     * The message is always stored as lastPrompt and in live state, even when no output fires. An
     * explicit prompt always passes the gate. A warning needs the warnings preference. A routine
     * prompt needs a mode other than "On-demand" and no crossing. For example, a routine prompt
     * with output "Haptics only" gives only the "landmark" haptic.
     */
    fun say(message: String, explicit: Boolean = true, warning: Boolean = false) {
        lastPrompt = message
        update { it.copy(message = message) }
        val prefs = repo.preferences.value
        val session = repo.session.value
        val allowed = explicit || (warning && prefs.warnings) || (!warning && prefs.mode != "On-demand" &&
            session?.state != JourneyState.Crossing)
        if (!allowed) return
        if (explicit || prefs.output != "Haptics only") speaker?.invoke(message, warning)
        if (prefs.output != "Speech") haptic?.invoke(if (warning) "uncertain" else "landmark")
    }

    /**
     * Null when there is no fix or its quality is "Position uncertain".
     */
    fun freshFix() = _live.value.fix?.takeIf { Geometry.quality(it, System.currentTimeMillis()) != "Position uncertain" }

    /**
     * The name uses the place count plus one. The route id is captured only while recording. An
     * empty trace has lastIndex -1, which is clamped to 0.
     */
    fun capture(): Place = Place(
        name = "Place ${repo.archive.value.places.size + 1}", fix = freshFix(),
        captureRouteId = repo.session.value?.takeIf { it.recording }?.routeId,
        captureSteps = repo.session.value?.steps,
        captureTraceIndex = maxOf(route()?.trace?.lastIndex ?: 0, 0)
    )

    /**
     * The place is always saved, but a landmark is added only when it was captured during this
     * same recording.
     */
    fun saveMark(place: Place, instruction: String = "", steps: Int? = null, indoor: Boolean = false) {
        repo.place(place)
        val session = repo.session.value
        if (session?.recording == true && place.captureRouteId == session.routeId) {
            val route = route() ?: return
            val observed = place.captureSteps ?: session.steps
            // For example, countStart 100 and 160 observed steps give 60 from "Step sensor". The
            // result is null when steps are unavailable or no count started, and the source then
            // becomes "Unknown".
            val measured = if (_live.value.stepsAvailable) countStart?.let { maxOf(observed - it, 0L).toInt() } else null
            repo.route(route.copy(landmarks = route.landmarks + Landmark(place.id, instruction, steps ?: measured, if (steps != null) "Manual count" else if (measured != null) "Step sensor" else "Unknown", place.captureTraceIndex, indoor)))
            // The next segment counts from this mark.
            countStart = observed
        }
        say("Saved ${place.name}. ${if (place.fix == null) "Unpositioned landmark." else "Position captured when you marked it."}")
    }

    /**
     * Null when there is no session or its route was removed.
     */
    fun route() = repo.archive.value.routes.firstOrNull { it.id == repo.session.value?.routeId }
    fun place(id: String) = repo.archive.value.places.firstOrNull { it.id == id }

    fun startRecording(name: String, explore: Boolean, indoor: Boolean) {
        // require throws IllegalArgumentException while a session exists.
        require(repo.session.value == null) { "End the current session first." }
        val route = Route(name = name.ifBlank { if (explore) "Exploration" else "New route" }, exploration = explore)
        repo.route(route)
        repo.session(Session(route.id, if (explore) JourneyState.Exploring else JourneyState.Recording, recording = true))
        // Starting the count at 0 makes the first landmark's measured count equal the session's
        // total steps.
        gap = false; countStart = 0L
        if (!indoor) startTracking()
        say("${if (explore) "Exploration" else "Recording"} started. Mark your starting landmark. ${if (indoor) "Manual indoor sequence. Automatic departure detection unavailable." else "Add landmarks at decision points."}")
    }

    fun startFollowing(r: Route, manual: Boolean = false) {
        // Throws unless the route is ready, available and has at least a start and a destination.
        require(repo.session.value == null && r.ready && !r.unavailable && r.landmarks.size >= 2)
        r.shared.forEach { link ->
            val source = repo.archive.value.routes.firstOrNull { it.id == link.sourceRouteId }
            // Every shared link must match the current revision of an existing, available source
            // route.
            require(source != null && !source.unavailable && source.revision == link.sourceRevision) {
                "A shared segment changed or is unavailable. Review its source, or detach a reviewed independent copy before following."
            }
        }
        matcher.reset()
        // A manual start begins in Uncertain and never starts location tracking.
        repo.session(Session(r.id, if (manual) JourneyState.Uncertain else JourneyState.Following))
        if (!manual) startTracking()
        say("Starting ${r.name}. ${next()}")
    }

    fun startTracking() { app.startForegroundService(Intent(app, JourneyService::class.java)) }
    fun stopTracking() { app.stopService(Intent(app, JourneyService::class.java)); update { it.copy(tracking = false) } }

    /**
     * Ignored without a session, while paused, or while interrupted.
     */
    fun steps(delta: Long) {
        val session = repo.session.value
        if (session == null || session.state == JourneyState.Paused || session.interrupted) return
        // Each call adds at most 20 steps, so a delta of 35 adds 20 and a negative delta adds 0.
        val filtered = delta.coerceIn(0, 20)
        repo.session(session.copy(steps = session.steps + filtered))
        update { it.copy(sensorSteps = session.steps + filtered) }
        if (!session.recording && session.state !in listOf(JourneyState.Crossing, JourneyState.Recovery, JourneyState.Arrived)) {
            val route = route(); val expected = route?.landmarks?.getOrNull(session.index + 1)?.steps
            // Uses the step total from before this delta. With 40 expected steps it warns once the
            // count passes 40 × 1.5 + 20 = 80. It warns only once until confirm resets the flag.
            if (expected != null && expected > 0 && session.steps - session.anchorSteps > expected * 1.5 + 20 && !overrunWarned) {
                overrunWarned = true
                say("The observed step count is beyond the recorded segment estimate. The next landmark is not yet confirmed. Check saved hints when appropriate; steps alone do not show route departure.", explicit = false, warning = true)
            }
        }
    }
    private var overrunWarned = false
    /**
     * Set by pause, resume and uncertain fixes, and consumed by the next stored trace point.
     */
    private var gap = false

    fun location(fix: Fix) {
        val now = System.currentTimeMillis(); val quality = Geometry.quality(fix, now)
        // Live fix and quality update even without a session.
        update { it.copy(fix = fix, quality = quality) }
        val session = repo.session.value ?: return
        if (session.state == JourneyState.Paused || session.state == JourneyState.Arrived || session.interrupted) return
        val route = route() ?: return
        if (session.recording) {
            val lastFix = route.trace.lastOrNull()?.fix
            // An uncertain fix is not stored but marks the next point as following a gap.
            if (quality == "Position uncertain") { gap = true; return }
            // Fixes less than 3000 ms after the last stored point are dropped.
            if (lastFix != null && fix.time - lastFix.time < 3000) return
            // An implausibly large jump since the previous fix is recorded as a gap
            val replaced = lastFix != null && Geometry.distance(lastFix, fix) > 12 * ((fix.time - lastFix.time) / 1000.0) + lastFix.accuracy + fix.accuracy
            // With fixes 5 s apart and accuracies of 5 m each, the allowance is 12 × 5 + 5 + 5 =
            // 70 m. A longer jump, or a pending gap, flags this point.
            repo.route(route.copy(trace = route.trace + TracePoint(fix, session.steps, gap || replaced)))
            gap = false; return
        }
        // The matcher does not run in these states; they change only through explicit calls.
        if (session.state in listOf(JourneyState.Crossing, JourneyState.Recovery, JourneyState.Departure)) return
        val next = matcher.evaluate(route, session.index, repo.archive.value.places, fix, now)
        // The matcher cannot lift Uncertain back to Following; confirm does that. The matcher can
        // still move Uncertain to other states.
        if (session.state == JourneyState.Uncertain && next == JourneyState.Following) return
        if (next != session.state) {
            repo.session(session.copy(state = next))
            when (next) {
                JourneyState.Uncertain -> say("Position uncertain. Automatic turn guidance is unavailable. Use saved hints and confirm landmarks.", explicit = false, warning = true)
                JourneyState.Departure -> say("Your movement may disagree with the recorded route or its direction. Check your position when it is safe to pause. Recovery is available.", explicit = false, warning = true)
                JourneyState.NearDestination -> say("Near your destination estimate. ${place(route.landmarks.last().placeId)?.hint ?: ""} Confirm only when you recognize the destination.", explicit = false)
                else -> {}
            }
        }
        // In Detailed mode this prompts at most once per detailInterval seconds, for example every
        // 30000 ms for 30, and only while the matcher reports Following.
        if (repo.preferences.value.mode == "Detailed" && now - lastRoutine > repo.preferences.value.detailInterval * 1000L && next == JourneyState.Following) { lastRoutine = now; say(where(), explicit = false) }
    }

    fun staleCheck() {
        // Quality is recomputed from the stored fix, so it can drop without a new fix arriving.
        val quality = Geometry.quality(_live.value.fix, System.currentTimeMillis()); update { it.copy(quality = quality) }
        val session = repo.session.value
        // Only Following and NearDestination are downgraded.
        if (session != null && quality == "Position uncertain" && session.state in listOf(JourneyState.Following, JourneyState.NearDestination)) {
            repo.session(session.copy(state = JourneyState.Uncertain)); say("Location quality has dropped. Automatic turn guidance is unavailable.", explicit = false, warning = true)
        }
    }
    fun next(): String {
        val session = repo.session.value ?: return "Choose a reviewed route to begin."
        val route = route() ?: return "Route unavailable."
        // The target is the landmark after the last confirmed one; when none remains, the
        // destination prompt is returned.
        val target = route.landmarks.getOrNull(session.index + 1) ?: return "Confirm the destination when you recognize it."
        val place = place(target.placeId) ?: return "Landmark unavailable."
        val remaining = segmentProjection()?.let { "Estimated along this recorded segment: about ${formatDistance(max(it.total - it.along, 0.0))} remaining." } ?: ""
        val steps = target.steps?.let { "Recorded segment: about $it walking steps, ${target.stepSource.lowercase()}." } ?: ""
        return "Next: ${place.name}. ${target.instruction} ${place.hint} $remaining $steps ${if (target.indoor) "Indoor manual confirmation." else ""}"
    }
    /**
     * Returns null for an indoor end landmark, any gap in the segment, no fresh fix, or an
     * ambiguous projection.
     */
    private fun segmentProjection(): Projection? {
        val session = repo.session.value ?: return null
        if (session.state !in listOf(JourneyState.Following, JourneyState.NearDestination)) return null
        val route = route() ?: return null
        val start = route.landmarks.getOrNull(session.index) ?: return null
        val end = route.landmarks.getOrNull(session.index + 1) ?: return null
        if (end.indoor) return null
        // Takes trace points from the start landmark's index through the end landmark's index
        // inclusive; start 4 and end 9 give points 4 to 9.
        val points = route.trace.drop(start.traceIndex).take(max(end.traceIndex - start.traceIndex + 1, 0))
        if (points.any { it.gap }) return null
        val now = freshFix() ?: return null
        // The offset limit is at least 18 m; with 12 m accuracy it becomes 24 m.
        return Geometry.project(now, points.map { it.fix })?.takeIf { !it.ambiguous && it.offset <= max(18.0, now.accuracy * 2) }
    }
    fun where(): String {
        val session = repo.session.value
        val quality = Geometry.quality(_live.value.fix, System.currentTimeMillis())
        if (session == null) return "$quality. ${if (freshFix() != null) "Approximate position available. Around me lists saved places by straight-line distance." else "No fresh usable location. You can still save an unpositioned place."}"
        val route = route() ?: return "Saved route unavailable."; val place = route.landmarks.getOrNull(session.index)?.let { place(it.placeId) }?.name
        // Whole minutes, rounded down, never negative.
        val minutes = ((System.currentTimeMillis() - session.confirmedAt) / 60000).coerceAtLeast(0)
        return "${session.state.name}. $quality. Last confirmed landmark: ${place ?: "not yet marked"}, $minutes minutes ago. ${next()}"
    }
    fun whichWay() = "Confirm your orientation using the last recognized landmark and the saved approach. Phone orientation is not body direction. ${next()}"
    fun progress(): String {
        val session = repo.session.value ?: return "No active journey."; val route = route() ?: return "Route unavailable."
        // With 5 landmarks and index 1, 3 remain.
        val remainingLandmarks = (route.landmarks.size - session.index - 1).coerceAtLeast(0)
        // Measures from the current landmark's trace point to the end of the whole trace, not just
        // to the next landmark.
        val distance = Geometry.length(route.trace.drop(route.landmarks.getOrNull(session.index)?.traceIndex ?: 0)).roundToInt()
        val steps = if (_live.value.stepsAvailable) "Steps observed since confirmation: ${session.steps - session.anchorSteps}; these may include movement away from the route." else "Automatic step observations are unavailable."
        return "$remainingLandmarks landmarks remain after the last confirmation. ${if (route.trace.isEmpty()) "No recorded geometry distance is available for this manual sequence." else "Recorded distance from that landmark: approximately ${formatDistance(distance.toDouble())}."} $steps"
    }
    /**
     * The steps unit rounds to the nearest 5. For example, 100 m with a 0.7 m step length gives
     * 142.9 / 5 ≈ 28.6, which rounds to 29 and gives 145 walking steps.
     */
    fun formatDistance(m: Double) = when (repo.preferences.value.units) { "Feet" -> "${(m * 3.28084).roundToInt()} feet"; "Meters" -> "${m.roundToInt()} meters"; else -> "${(m / repo.preferences.value.stepLength / 5).roundToInt() * 5} walking steps" }

    fun confirm(index: Int? = null) {
        val session = repo.session.value ?: return; val route = route() ?: return
        // A null index confirms the next landmark; an out-of-range index throws.
        val target = index ?: (session.index + 1); require(target in route.landmarks.indices)
        // The new segment starts without matcher history or an overrun warning.
        matcher.reset(); overrunWarned = false
        // Confirming the last landmark ends the journey as Arrived and stops tracking.
        if (target == route.landmarks.lastIndex) {
            repo.session(session.copy(state = JourneyState.Arrived, index = target, confirmedAt = System.currentTimeMillis(), anchorSteps = session.steps, interrupted = false))
            stopTracking(); say("Destination confirmed: ${place(route.landmarks[target].placeId)?.name}. Journey complete. Tracking stopped."); return
        }
        // anchorSteps marks where the overrun and progress step counts restart.
        repo.session(session.copy(state = if (freshFix() == null) JourneyState.Uncertain else JourneyState.Following, index = target, confirmedAt = System.currentTimeMillis(), anchorSteps = session.steps, interrupted = false))
        say("Landmark confirmed. ${next()}")
    }

    fun pause() {
        val session = repo.session.value ?: return
        // Resuming restores the previous state only when recording; a journey resumes in Recovery.
        // Both pausing and resuming mark a trace gap.
        if (session.state == JourneyState.Paused) { repo.session(session.copy(state = if (session.recording) session.previous else JourneyState.Recovery)); gap = true; say(if (session.recording) "Recording resumed. Gap retained for review." else "Journey resumed in Recovery. Confirm a recognizable landmark."); return }
        repo.session(session.copy(state = JourneyState.Paused, previous = session.state)); gap = true; say("Paused.")
    }
    fun crossing() { val session = repo.session.value ?: return; repo.session(session.copy(state = JourneyState.Crossing)); say("Crossing context. Routine prompts are quiet. Use your crossing skills; the app does not assess traffic. Confirm the completion landmark after crossing.") }
    fun recovery() { val session = repo.session.value; if (session != null) repo.session(session.copy(state = JourneyState.Recovery)); say(where()) }
    /**
     * A recording resumes as Paused with previous set from the route's exploration flag, so a
     * later pause call resumes into Recording or Exploring. A journey resumes in Recovery.
     */
    fun resumeInterrupted(manual: Boolean) { val session = repo.session.value ?: return; repo.session(session.copy(interrupted = false, state = if (session.recording) JourneyState.Paused else JourneyState.Recovery, previous = route()?.let { if (it.exploration) JourneyState.Exploring else JourneyState.Recording } ?: JourneyState.Recording)); gap = true; matcher.reset(); if (!manual) startTracking(); say("Saved context restored. Monitoring did not continue while the app was stopped. ${if (session.recording) "Resume recording when ready." else "Confirm a landmark before proceeding."}") }
    /**
     * Null when there is no session, so the next mark then records an unknown count.
     */
    fun countSegment() { countStart = repo.session.value?.steps; say("Segment count started. Mark the next landmark to save the observed count, or enter a manual count.") }
    /**
     * History is written only for following sessions whose route still exists, and entries older
     * than retentionDays are dropped, for example 30 × 86,400,000 ms for 30 days. A recorded route
     * stays in the archive after the session clears.
     */
    fun finish() { val session = repo.session.value ?: return; val route = route(); stopTracking(); if (!session.recording && route != null) repo.change { a -> a.copy(history = (a.history + History(routeName = route.name, started = session.started, ended = System.currentTimeMillis(), confirmedArrival = session.state == JourneyState.Arrived)).filter { h -> System.currentTimeMillis() - h.ended < repo.preferences.value.retentionDays * 86_400_000L }) }; repo.session(null); countStart = null; matcher.reset(); say(if (session.recording) "Recording saved as a draft. Review landmarks, gaps, and instructions before following." else "Journey ended. Tracking stopped.") }
}

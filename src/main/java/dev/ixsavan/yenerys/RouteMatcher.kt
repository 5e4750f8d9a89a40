package dev.ixsavan.yenerys

import kotlin.math.max

/**
 * Route traversal from GNSS evidence.
 *
 * The algorithm projects evidence onto the ordered trace segment between the current landmark and
 * the next one. An indoor next landmark yields Uncertain.
 */
class RouteMatcher {
    private var departureSamples = 0

    private var lastTime = 0L
    private var highWater = 0.0

    private var previous: Fix? = null

    fun reset() {
        departureSamples = 0
        lastTime = 0L
        previous = null
        highWater = 0.0
    }

    fun evaluate(
        route: Route,
        index: Int,
        places: List<Place>,
        fix: Fix?,
        now: Long,
    ): JourneyState {
        // Missing or uncertain evidence never accumulates toward alarms.
        if (Geometry.quality(fix, now) == "Position uncertain" || fix == null) {
            departureSamples = 0
            return JourneyState.Uncertain
        }
        val from = route.landmarks.getOrNull(index) ?: return JourneyState.Recovery
        val to = route.landmarks.getOrNull(index + 1) ?: return JourneyState.NearDestination
        if (to.indoor) return JourneyState.Uncertain

        val fromPlace = places.find { it.id == from.placeId }?.fix ?: return JourneyState.Uncertain
        val toPlace = places.find { it.id == to.placeId }?.fix ?: return JourneyState.Uncertain

        // Evidence time and accuracy both gate implausible jumps.
        previous
            ?.let { old ->
                if (fix.time > old.time &&
                    Geometry.distance(old, fix) >
                    12 * ((fix.time - old.time) / 1000.0) + old.accuracy + fix.accuracy
                ) {
                    // The limit is 12 per elapsed second plus both accuracies: fixes 5000 ms apart
                    // with accuracies 4 and 6 allow 70. The rejected fix still becomes the
                    // reference for the next one.
                    previous = fix
                    departureSamples = 0
                    return JourneyState.Uncertain
                }
            }
        previous = fix

        // The segment includes the trace points at both landmark indices; reversed indices give an
        // empty segment, which yields Uncertain.
        val segment = route.trace
            .drop(from.traceIndex)
            .take((to.traceIndex - from.traceIndex + 1).coerceAtLeast(0))
        // Only an ordered trace supplies a path, so a segment with gaps or fewer than two points
        // yields Uncertain instead of being connected across silence.
        if (segment.any { it.gap } || segment.size < 2) return JourneyState.Uncertain
        val projection = Geometry.project(fix, segment.map { it.fix }) ?: return JourneyState.Uncertain
        if (projection.ambiguous) return JourneyState.Uncertain

        // highWater only rises until reset(), so progress is measured against the furthest point
        // reached.
        highWater = max(highWater, projection.along)
        // Falling back too far behind the furthest progress counts as departure evidence.
        val backward = highWater - projection.along > max(15.0, fix.accuracy * 2)
        // With fix accuracy 5 and place accuracies 8 and 20, the allowed offset is max(18, 25) =
        // 25.
        val allowed = max(18.0, fix.accuracy + max(fromPlace.accuracy, toPlace.accuracy))
        // Evaluating the same fix time again leaves the departure count unchanged.
        if (fix.time != lastTime) {
            departureSamples = if (projection.offset > allowed || backward) departureSamples + 1 else 0
            lastTime = fix.time
        }
        // Three consecutive departing samples are needed before a departure is reported.
        if (departureSamples >= 3) return JourneyState.Departure
        // Arrival is only checked on the final segment.
        if (index + 1 == route.landmarks.lastIndex &&
            Geometry.distance(fix, toPlace) <= max(10.0, fix.accuracy)
        ) {
            return JourneyState.NearDestination
        }
        return JourneyState.Following
    }
}

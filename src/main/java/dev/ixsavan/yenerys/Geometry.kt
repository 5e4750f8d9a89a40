/*
 * Stateless geometry helpers for fixes and routes: great-circle distance and initial bearing,
 * trace length, fix-quality labels, and matching a fix onto a polyline route. project drives the
 * others by accumulating segment start distances with distance, measuring each segment with
 * segmentDistance, and ranking the segments by their offset from the fix.
 */
package dev.ixsavan.yenerys

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object Geometry {
    fun distance(a: Fix, b: Fix): Double {
        val dLat = Math.toRadians(b.lat - a.lat); val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
        // Haversine formula with a 6,371,000 m Earth radius; h is clamped because rounding can
        // push it slightly outside 0..1, which would make sqrt return NaN.
        return 2 * 6_371_000 * atan2(sqrt(h.coerceIn(0.0, 1.0)), sqrt((1 - h).coerceIn(0.0, 1.0)))
    }

    fun bearing(a: Fix, b: Fix): Int {
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(Math.toRadians(b.lat))
        val x = cos(Math.toRadians(a.lat)) * sin(Math.toRadians(b.lat)) - sin(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * cos(dLon)
        // atan2 gives -180..180 degrees, so adding 360 and taking the remainder maps it to 0..360;
        // for example -90 becomes 270, while 359.6 rounds up to 360.
        return ((Math.toDegrees(atan2(y, x)) + 360) % 360).roundToInt()
    }

    // Distance in metres from p to segment a-b on a local flat projection around p, and the clamped position along the segment (0..1).
    fun segmentDistance(p: Fix, a: Fix, b: Fix): Pair<Double, Double> {
        val lat = 111_320.0; val lon = 111_320.0 * cos(Math.toRadians(p.lat))
        val ax = (a.lon - p.lon) * lon; val ay = (a.lat - p.lat) * lat
        val bx = (b.lon - p.lon) * lon; val by = (b.lat - p.lat) * lat
        val dx = bx - ax; val dy = by - ay; val len = dx * dx + dy * dy
        // Segments shorter than about 0.1 m (squared length under 0.01) are treated as the point
        // a, avoiding division by a near-zero length.
        val t = if (len < .01) 0.0 else (-(ax * dx + ay * dy) / len).coerceIn(0.0, 1.0)
        return hypot(ax + t * dx, ay + t * dy) to t
    }

    fun quality(f: Fix?, now: Long): String = when {
        // A negative age (a fix timestamped after now) also counts as uncertain.
        f == null || now - f.time !in 0L..15_000L || !f.accuracy.isFinite() || f.accuracy > 35.0 -> "Position uncertain"
        f.accuracy > 12.0 -> "Limited estimate"
        else -> "Good estimate"
    }

    /**
     * A point flagged as a gap adds nothing, so the jump across a gap is left out of the length.
     */
    fun length(trace: List<TracePoint>): Double = trace.zipWithNext().sumOf { (a, b) -> if (b.gap) 0.0 else distance(a.fix, b.fix) }

    fun project(fix: Fix, points: List<Fix>): Projection? {
        if (points.size < 2) return null
        val segments = points.zipWithNext()
        // scan yields one more value than there are segments: entry i is the route distance to the
        // start of segment i, and the last entry is the total route length.
        val starts = segments.scan(0.0) { total, (a, b) -> total + distance(a, b) }
        val candidates = starts.zip(segments).map { (start, seg) ->
            val (offset, t) = segmentDistance(fix, seg.first, seg.second)
            offset to start + t * distance(seg.first, seg.second)
        }.sortedBy { it.first }
        val best = candidates.first()
        // Another segment almost as close but far away along the route makes the match ambiguous.
        val ambiguous = candidates.drop(1).any { it.first <= best.first + maxOf(3.0, fix.accuracy) && abs(it.second - best.second) > maxOf(25.0, fix.accuracy * 2) }
        return Projection(best.first, best.second, starts.last(), ambiguous)
    }
}

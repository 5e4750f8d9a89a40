/*
 * Keeps the route library, preferences and current session in three atomic JSON files under app
 * storage and publishes each as a StateFlow. The files are read only while the object is
 * constructed; any read failure other than a missing file sets loadError and falls back to a
 * default, and from then on archive edits through change are refused. Every write saves the file
 * first and only then publishes the value, so a failed write leaves the flow unchanged. Route
 * edits go through revise, which snapshots the old version, keeps only shared links whose
 * landmarks still match, and resets routes that borrow from it.
 */
package dev.ixsavan.yenerys

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class Repository(context: Context) {
    /**
     * With ignoreUnknownKeys off, any field this code does not model makes decoding of stored or
     * imported JSON throw; encodeDefaults writes every field explicitly.
     */
    val json = Json { ignoreUnknownKeys = false; encodeDefaults = true }
    private val libraryFile = AtomicFile(File(context.filesDir, "library.json"))
    private val sessionFile = AtomicFile(File(context.filesDir, "session.json"))
    private val prefFile = AtomicFile(File(context.filesDir, "preferences.json"))
    /**
     * Declared before the flows on purpose: property initializers run top to bottom, so a later
     * null initializer would erase an error already recorded by read.
     */
    var loadError: String? = null
        private set
    private val _archive = MutableStateFlow(read(libraryFile, Archive()))
    val archive = _archive.asStateFlow()
    private val _preferences = MutableStateFlow(read(prefFile, Preferences()))
    val preferences = _preferences.asStateFlow()
    /**
     * Any non-null session still on disk at startup is reopened in Recovery state and flagged
     * interrupted; a saved null stays null.
     */
    private val _session = MutableStateFlow(read<Session?>(sessionFile, null)?.copy(state = JourneyState.Recovery, interrupted = true))
    val session = _session.asStateFlow()

    /**
     * A missing file is the normal first-run case and returns the fallback silently. Any other
     * failure, including a decode error, records only the exception class name and returns the
     * fallback without touching the file.
     */
    private inline fun <reified T> read(file: AtomicFile, fallback: T): T = try {
        val text = file.openRead().bufferedReader().use { it.readText() }
        json.decodeFromString<T>(text)
    } catch (_: FileNotFoundException) { fallback } catch (error: Exception) {
        loadError = "Saved data could not be read. Existing files have been preserved. ${error.javaClass.simpleName}"
        fallback
    }

    /**
     * AtomicFile writes to a separate file and swaps it in on finishWrite; failWrite discards the
     * partial output, and the rethrow stops callers from publishing the new value.
     */
    private fun write(file: AtomicFile, value: String) {
        val output = file.startWrite()
        try { output.write(value.toByteArray()); file.finishWrite(output) } catch (error: Exception) { file.failWrite(output); throw error }
    }

    /**
     * Synchronized so the read-modify-write of the archive cannot interleave with another writer
     * on this instance; the check throws IllegalStateException while loadError is set.
     */
    @Synchronized
    fun change(block: (Archive) -> Archive) {
        check(loadError == null) { "Storage needs recovery before editing. Export the preserved files through diagnostics." }
        val updated = block(_archive.value)
        write(libraryFile, json.encodeToString(updated))
        _archive.value = updated
    }

    @Synchronized
    fun preferences(value: Preferences) {
        write(prefFile, json.encodeToString(value)); _preferences.value = value
    }

    @Synchronized
    fun session(value: Session?) {
        write(sessionFile, json.encodeToString<Session?>(value)); _session.value = value
    }

    /**
     * Upsert by id: the old entry is removed and the new one appended, so an edited place moves to
     * the end of the list.
     */
    fun place(value: Place) = change { it.copy(places = it.places.filter { p -> p.id != value.id } + value) }

    /**
     * Besides the upsert, marking a route unavailable resets ready and reviewed on every top-level
     * route that has a shared link sourced from it.
     */
    fun route(value: Route) = change { library ->
        library.copy(routes = library.routes.filter { it.id != value.id }.map { r ->
            if (value.unavailable && r.parent == null && r.shared.any { it.sourceRouteId == value.id }) r.copy(ready = false, reviewed = null) else r
        } + value)
    }

    /**
     * Throws IllegalArgumentException while any route landmark still points at this place, so
     * landmarks never reference a missing place.
     */
    fun removePlace(id: String) {
        require(archive.value.routes.none { route -> route.landmarks.any { it.placeId == id } }) {
            "This place is used by a route. Remove its route landmarks first."
        }
        change { it.copy(places = it.places.filter { p -> p.id != id }) }
    }

    /**
     * When a saved version exists, a snapshot is appended first under a new id with parent set to
     * the original. For example, "Home" at revision 3 leaves "Home · revision 3" behind, and the
     * returned route has revision 4.
     */
    fun revise(route: Route): Route {
        val previous = archive.value.routes.find { it.id == route.id }
        previous?.let { current -> change { library -> library.copy(routes = library.routes + current.copy(id = newId(), name = "${current.name} · revision ${current.revision}", ready = false, parent = current.id)) } }
        // A link survives when its local range lies within the landmarks and it is new, or the
        // landmarks it covers are equal in both versions; for a link over 2..4, landmarks 2 to 4
        // must match.
        val trustedShared = route.shared.filter { link ->
            link.localStart >= 0 && link.localEnd < route.landmarks.size &&
                (previous == null || link !in previous.shared || previous.landmarks.subList(link.localStart, link.localEnd + 1) == route.landmarks.subList(link.localStart, link.localEnd + 1))
        }
        val revised = route.copy(ready = false, reviewed = null, revision = route.revision + 1, shared = trustedShared)
        // Top-level routes that borrow from this route lose ready and reviewed, because the
        // borrowed segment may have changed.
        change { library ->
            library.copy(routes = library.routes.filter { it.id != revised.id }.map { r ->
                if (r.parent == null && r.shared.any { s -> s.sourceRouteId == revised.id }) r.copy(ready = false, reviewed = null) else r
            } + revised)
        }
        return revised
    }

    /**
     * The segment must come from a different, ready, available route and run forward, with end
     * strictly after start.
     */
    fun attachSegment(target: Route, source: Route, start: Int, end: Int) {
        require(source.id != target.id && source.ready && !source.unavailable && start in source.landmarks.indices && end in source.landmarks.indices && end > start) { "Choose a reviewed route segment in its recorded direction." }
        require(!reaches(target, source.id, emptySet())) { "Circular shared segments are not allowed." }
        // The target's last landmark must be the same place as the segment's first, so the two
        // routes join without a gap.
        require(target.landmarks.isEmpty() || target.landmarks.last().placeId == source.landmarks[start].placeId) { "The segment must begin at the exact same saved landmark as this route's endpoint. No unverified gap is joined." }
        val sourceStartIndex = source.landmarks[start].traceIndex
        val sourceEndIndex = source.landmarks[end].traceIndex
        // Takes trace points from the start landmark's traceIndex through the end landmark's
        // inclusive; traceIndex 10 to 25 gives 16 points.
        val traceSlice = source.trace.drop(sourceStartIndex).take((sourceEndIndex - sourceStartIndex + 1).coerceAtLeast(0))
        // Index of the target's last landmark, which the segment's first landmark replaces; 0 when
        // the target is empty.
        val targetBoundary = target.landmarks.lastIndex.coerceAtLeast(0)
        val targetTraceStart = target.trace.size
        // Rebases each traceIndex onto the appended trace: with 40 target points and a source
        // start at 10, a landmark at source index 15 becomes 45.
        val importedLandmarks = source.landmarks.subList(start, end + 1).map { landmark ->
            landmark.copy(traceIndex = targetTraceStart + if (traceSlice.isEmpty()) 0 else (landmark.traceIndex - sourceStartIndex).coerceAtLeast(0))
        }
        val importedTrace = target.trace + traceSlice
        // The link records the source range start..end and the local range from targetBoundary; a
        // target with three landmarks taking segment 1..4 gets local range 2..5.
        val updated = target.copy(
            landmarks = if (target.landmarks.isEmpty()) importedLandmarks else target.landmarks.dropLast(1) + importedLandmarks,
            trace = importedTrace,
            shared = target.shared + SharedLink(source.id, source.revision, start, end, targetBoundary, targetBoundary + end - start)
        )
        // Saving through revise bumps the revision and applies its shared-link filtering to the
        // new link.
        revise(updated)
    }

    // Whether following shared segments from the route [wanted] leads back to [start].
    private fun reaches(start: Route, wanted: String, seen: Set<String>): Boolean = wanted == start.id || (wanted !in seen && archive.value.routes.find { it.id == wanted }?.shared?.any { reaches(start, it.sourceRouteId, seen + wanted) } == true)

    /**
     * The live preferences are embedded in the exported archive so a restore can apply them.
     */
    fun export(): ByteArray = json.encodeToString(archive.value.copy(preferences = preferences.value)).toByteArray()

    /**
     * Rejects input over 10 MB before decoding, then validates; nothing is stored.
     */
    fun preview(bytes: ByteArray): Archive {
        require(bytes.size <= 10 * 1024 * 1024) { "Import exceeds 10 MB." }
        return json.decodeFromString<Archive>(bytes.decodeToString()).also(::validate)
    }

    /**
     * Validated again because any Archive may be passed, not only one from preview.
     */
    fun merge(imported: Archive, restoreSettings: Boolean = false) {
        validate(imported)
        // Every imported item gets a fresh id, so imports never collide with existing entries;
        // validate guarantees that each landmark's placeId is in this map.
        val placeIds = imported.places.associate { it.id to newId() }
        val routeIds = imported.routes.associate { it.id to newId() }
        change { library ->
            val places = library.places + imported.places.map { it.copy(id = placeIds.getValue(it.id), source = "Imported: ${it.source}", voiceNote = "") }
            // Parent and shared links are remapped only within the import: a link to a route
            // outside it is dropped and such a parent becomes null. Imported routes start unready
            // and unreviewed, and voice notes are cleared.
            val routes = library.routes + imported.routes.map { route ->
                route.copy(
                    id = routeIds.getValue(route.id), name = "${route.name} (imported)", ready = false, reviewed = null, parent = route.parent?.let { routeIds[it] },
                    shared = route.shared.mapNotNull { link -> routeIds[link.sourceRouteId]?.let { link.copy(sourceRouteId = it) } },
                    landmarks = route.landmarks.map { it.copy(placeId = placeIds.getValue(it.placeId)) }
                )
            }
            library.copy(places = places, routes = routes, history = library.history + if (restoreSettings) imported.history.map { it.copy(id = newId()) } else emptyList())
        }
        // Preferences are written only after the archive change has succeeded.
        if (restoreSettings) imported.preferences?.let(::preferences)
    }

    fun validate(value: Archive) {
        require(value.version == 1) { "Unsupported backup version." }
        value.preferences?.let { require(it.stepLength.isFinite() && it.stepLength in 0.2..1.5 && it.rate.isFinite() && it.rate in 0.5f..2f && it.pitch.isFinite() && it.pitch in 0.5f..2f && it.retentionDays in 1..3650 && it.detailInterval in 10..3600 && it.reservePercent in 1..100) { "Invalid preferences." } }
        require(value.places.size <= 10_000 && value.routes.size <= 1_000) { "Library is too large." }
        require(value.places.map { it.id }.distinct().size == value.places.size && value.routes.map { it.id }.distinct().size == value.routes.size) { "Duplicate identifiers." }
        value.places.forEach { place ->
            require(place.name.isNotBlank() && place.name.length <= 500 && place.hint.length <= 10_000 && place.aliases.length <= 2_000 && place.voiceNote.length <= 700_000) { "Failed requirement." }
            place.fix?.let { fix ->
                require(fix.lat.isFinite() && fix.lon.isFinite() && fix.lat in -90.0..90.0 && fix.lon in -180.0..180.0 && fix.accuracy.isFinite() && fix.accuracy in 0.0..100_000.0 && fix.time >= 0) { "Invalid location." }
            }
        }
        val placeIds = value.places.map { it.id }.toSet()
        value.routes.forEach { route ->
            require(route.name.isNotBlank() && route.name.length <= 500 && route.trace.size <= 100_000 && route.landmarks.size <= 10_000) { "Failed requirement." }
            route.trace.forEach { require(it.fix.lat.isFinite() && it.fix.lon.isFinite() && it.fix.lat in -90.0..90.0 && it.fix.lon in -180.0..180.0 && it.fix.accuracy.isFinite() && it.fix.accuracy in 0.0..100_000.0 && it.fix.time >= 0) { "Invalid location." } }
            // traceIndex may equal trace.size, one past the last point.
            route.landmarks.forEach { require(it.placeId in placeIds && (it.steps == null || it.steps in 0..1_000_000) && it.traceIndex in 0..route.trace.size && it.instruction.length <= 10_000) { "Invalid landmark reference or steps." } }
            // Landmarks must appear in nondecreasing trace order.
            require(route.landmarks.zipWithNext().all { (a, b) -> a.traceIndex <= b.traceIndex }) { "Landmark trace order is invalid." }
            route.shared.forEach { require(it.localStart in route.landmarks.indices && it.localEnd in route.landmarks.indices && it.localStart < it.localEnd && it.sourceStart >= 0 && it.sourceEnd > it.sourceStart && it.sourceRevision > 0) { "Invalid shared segment." } }
        }
    }
}

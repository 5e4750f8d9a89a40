/*
 * Builds the app's Compose interface over the application's repository and coordinator. It also
 * lends the screens phone services through callbacks: permission requests, file picking, sharing
 * exports, launching other apps and one-shot NFC reads. Screens keeps navigation as plain
 * remembered state (a page name, a selected id, a place being edited, a pending confirmation) and
 * draws the chosen page with any open dialogs over it. Pages read repository and coordinator flows
 * as Compose state, so anything saved through the repository redraws them. Action failures go
 * through perform into the activity's error state, which Screens shows as one dialog.
 */
package dev.ixsavan.yenerys

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.launch

/**
 * The app's screens. Holds the speech output while it runs, and the phone actions that the screens
 * hand on: sharing a backup, opening other apps, reading NFC tags, permissions and picking a file.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created in onCreate before the content is set, and closed in onDestroy, so it lives as long
     * as this activity instance.
     */
    private lateinit var speech: SpeechOutput
    /** Every screen shows this as a dialog; the activity's own actions report through it too. */
    val error = mutableStateOf<String?>(null)
    /**
     * Holds the callback of the latest withPermissions call that had to ask the user. A second
     * request made before the answer replaces it, so only the latest caller hears back.
     */
    private var granted: (Boolean) -> Unit = {}
    /**
     * Launchers are registered as field initializers because the activity result API requires
     * registration before the activity is started. The result is true only when every entry in the
     * returned map is granted.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result -> granted(result.values.all { it }) }
    /**
     * Uses the same single-slot pattern as granted: each pickFile call replaces the callback.
     */
    private var picked: (ByteArray) -> Unit = {}
    /**
     * A null uri means the user left the picker without choosing, so nothing is called. The whole
     * file is read into memory. A read failure, or an exception thrown by the callback, ends up in
     * the error dialog through perform.
     */
    private val documents = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) perform(error) { picked(contentResolver.openInputStream(uri)!!.use { it.readBytes() }) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the application object to be a YenerysApp; any other type throws here.
        val app = application as YenerysApp
        // Built before setContent so onDestroy always has an instance to close.
        speech = SpeechOutput(this, app.coordinator)
        setContent { Screens(this, app.repository, app.coordinator) }
    }

    override fun onDestroy() {
        // Releases the speech output first, then lets the framework finish destruction.
        speech.close(); super.onDestroy()
    }

    /** Runs then at once when every permission is held, else after the user has answered. */
    fun withPermissions(vararg names: String, then: (Boolean) -> Unit) {
        // When every permission is already held, the callback runs synchronously with true and no
        // system prompt appears. Only otherwise is granted overwritten and the request launched.
        if (names.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) then(true)
        else { granted = then; permissions.launch(arrayOf(*names)) }
    }

    fun pickFile(then: (ByteArray) -> Unit) { picked = then; documents.launch(arrayOf("*/*")) }

    fun export(bytes: ByteArray, encrypted: Boolean) {
        // The exports folder sits in the cache and both names are fixed, so each export overwrites
        // the previous one of the same kind. mkdirs does nothing when the folder already exists.
        val file = File(File(cacheDir, "exports").apply { mkdirs() }, if (encrypted) "yenerys-backup-encrypted.bin" else "yenerys-backup.json")
        file.writeBytes(bytes)
        // The authority must match a FileProvider declared for this package whose paths cover
        // cache/exports; otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        // The read-grant flag lets whichever app the user picks open the content URI without any
        // storage permission.
        val send = Intent(Intent.ACTION_SEND).setType(if (encrypted) "application/octet-stream" else "application/json")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Going through open means a chooser that cannot start is reported in the error dialog
        // rather than thrown.
        open(Intent.createChooser(send, "Save or share the backup"))
    }

    fun open(intent: Intent) {
        // Only ActivityNotFoundException is caught; any other failure from startActivity reaches
        // the caller.
        try { startActivity(intent) } catch (_: ActivityNotFoundException) { error.value = "No app on this phone can open this." }
    }

    /** Reads one tag and hands on its id as hex text. */
    fun scanMarker(found: (String) -> Unit) {
        // getDefaultAdapter returns null on phones without NFC hardware, and the early return
        // leaves reader mode untouched.
        val adapter = NfcAdapter.getDefaultAdapter(this) ?: run { error.value = "This phone has no NFC."; return }
        // The tag callback runs off the main thread, so it hops to the UI thread before disabling
        // reader mode and calling found. Reading stops once the first tag is handled. Each id byte
        // becomes two uppercase hex digits, so bytes 0x04 and 0xA1 give "04A1". The flags cover
        // NFC-A, B, F and V tags.
        adapter.enableReaderMode(this, { tag ->
            runOnUiThread { adapter.disableReaderMode(this); found(tag.id.joinToString("") { "%02X".format(it) }) }
        }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V, null)
        (application as YenerysApp).coordinator.say("Hold the tag against the back of the phone.")
    }
}

/**
 * Requested as one set. withPermissions reports true only when all four are granted, and skips the
 * prompt only when all four are already held.
 */
private val locationPermissions = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS,
)

/**
 * Top-level composable that holds navigation and dialog state and draws the current page. It reads
 * preferences, archive and live state once here and passes them down as State, so pages recompose
 * when those flows emit.
 */
@Composable
private fun Screens(activity: MainActivity, repo: Repository, engine: Coordinator) {
    val prefs = repo.preferences.collectAsState()
    val archive = repo.archive.collectAsState()
    val live = engine.live.collectAsState()
    // Page names are plain strings matched in the when below. "Route" is not in the tab row, so
    // only code that sets page to "Route" reaches it. Held with remember, it returns to Home
    // whenever the activity is recreated.
    val page = remember { mutableStateOf("Home") }
    // Holds the id of the open place or route. The tab buttons clear it, so a newly chosen page
    // starts with nothing expanded.
    val selected = remember { mutableStateOf<String?>(null) }
    // When non-null, PlaceDialog opens for that place; the dialog sets it back to null to close.
    val edit = remember { mutableStateOf<Place?>(null) }
    // Holds the message and action of a pending confirmation; a non-null value shows the confirm
    // dialog below.
    val confirmAction = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // Shared with the activity, so failures from its own helpers and from screen actions land in
    // the same dialog.
    val error = activity.error
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is registered again if the owner's lifecycle
    // changes. LifecycleObserverDisposer serves as the effect's disposal result.
    DisposableEffect(lifecycle) {
        // Position quality is refreshed whenever the app comes back to the foreground.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) engine.staleCheck() }
        // A lifecycle replays events up to its current state to a new observer. So staleCheck also
        // runs once when the effect starts while the activity is already resumed.
        lifecycle.addObserver(observer)
        LifecycleObserverDisposer(lifecycle, observer)
    }
    MaterialTheme(if (prefs.value.dark) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            // safeDrawingPadding keeps the content clear of system bars and display cutouts.
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
                // The pages stay in reach above the scrolling content.
                if (prefs.value.onboarded) Row(Modifier.horizontalScroll(rememberScrollState())) {
                    listOf("Home", "Places", "Routes", "History", "Backup", "Settings").forEach { name ->
                        TextButton({ page.value = name; selected.value = null }) { Text(name) }
                    }
                }
                // weight(1f) gives the scrolling column only the height left over after the tab
                // row.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // Until onboarded is set, the welcome step replaces every page and the tab row
                    // is hidden. Routes lists only routes with no parent, because revisions carry
                    // their parent's id and appear on that route's page instead. A "Route" page
                    // whose selected id no longer matches any route draws nothing.
                    if (!prefs.value.onboarded) WelcomeStep(prefs, repo, live, engine) else when (page.value) {
                        "Home" -> HomePage(activity, repo, engine, archive, live, prefs, edit)
                        "Places" -> PlacesPage(activity, repo, engine, archive, edit, error, confirmAction, selected, page)
                        "Routes" -> archive.value.routes.filter { it.parent == null }.sortedWith(RouteCreatedDescendingComparator())
                            .forEach { RouteRow(it, selected, page) }
                        "Route" -> archive.value.routes.find { it.id == selected.value }?.let { RoutePage(it, activity, repo, engine, archive, error, page) }
                        "History" -> archive.value.history.sortedWith(HistoryEndedDescendingComparator()).forEach { HistoryRow(it, repo) }
                        "Backup" -> BackupPage(activity, repo, error)
                        "Settings" -> SettingsPage(repo, prefs)
                    }
                }
            }
            // Composed after the page content, so these dialogs can appear whichever page is open.
            edit.value?.let { PlaceDialog(it, activity, repo, engine, edit) }
            // Confirm, Cancel and dismissal all clear the pending confirmation. Confirm clears it
            // before calling the action, and the action runs without perform, so it must report
            // its own errors.
            confirmAction.value?.let { (message, action) ->
                AlertDialog(
                    onDismissRequest = { confirmAction.value = null }, text = { Text(message) },
                    confirmButton = { TextButton({ confirmAction.value = null; action() }) { Text("Confirm") } },
                    dismissButton = { TextButton({ confirmAction.value = null }) { Text("Cancel") } },
                )
            }
            // Dismissing the dialog or pressing OK clears the message. A new failure replaces any
            // message still showing.
            error.value?.let { message ->
                AlertDialog(onDismissRequest = { error.value = null }, text = { Text(message) }, confirmButton = { TextButton({ error.value = null }) { Text("OK") } })
            }
        }
    }
}

/**
 * Home page that shows controls for the session's state, spoken answers, nearby places, an NFC
 * lookup, a call button and optional weather. The branch chosen depends on session: none,
 * interrupted, recording, or otherwise following a route.
 */
@Composable
private fun ColumnScope.HomePage(
    activity: MainActivity, repo: Repository, engine: Coordinator, archive: State<Archive>, live: State<LiveState>,
    prefs: State<Preferences>, edit: MutableState<Place?>,
) {
    val session = repo.session.collectAsState().value
    val error = activity.error
    HomeHeroContent(live)
    // Shown as plain text whenever the repository holds a load error.
    repo.loadError?.let { Text(it) }
    // Coordinator.route() read through the archive state, so a new landmark or trace point recomposes.
    val route = archive.value.routes.firstOrNull { it.id == session?.routeId }
    when {
        // The remembered form fields live only while no session exists. Once recording starts,
        // this branch leaves composition and they are forgotten.
        session == null -> {
            val name = remember { mutableStateOf("") }
            val explore = remember { mutableStateOf(false) }
            val indoor = remember { mutableStateOf(false) }
            Title("Record a route")
            Field("Route name", name.value) { name.value = it }
            Check("Exploration (no fixed destination)", explore.value) { explore.value = it }
            Check("Indoor: manual landmarks, no location", indoor.value) { indoor.value = it }
            Action("Start recording") {
                // The name is cleared only after startRecording returns normally. If it throws,
                // perform shows the message and the typed name stays.
                val start = { perform(error) { engine.startRecording(name.value, explore.value, indoor.value); name.value = "" } }
                // Indoor recordings use manual landmarks and no location, so they skip the
                // permission request.
                if (indoor.value) start() else activity.withPermissions(*locationPermissions) { start() }
            }
            Text("To follow a route, open it from Routes.")
        }
        session.interrupted -> {
            Title("Interrupted: ${route?.name ?: "saved session"}")
            // Resuming with location asks for the location set first. Resuming manually passes
            // true and asks for nothing.
            Action("Resume with location") { activity.withPermissions(*locationPermissions) { perform(error) { engine.resumeInterrupted(false) } } }
            Action("Resume manually") { perform(error) { engine.resumeInterrupted(true) } }
            // finish is called directly, not through perform.
            Action("End journey") { engine.finish() }
        }
        session.recording -> {
            Title("Recording ${route?.name ?: ""} · ${session.state.name}")
            // Counts come from the archive's copy of the route and fall back to 0 when it is
            // missing.
            Text("${route?.landmarks?.size ?: 0} landmarks, ${route?.trace?.size ?: 0} trace points.")
            // capture returns a new Place, which opens PlaceDialog. There, a place whose
            // captureRouteId matches the recording is saved as a landmark.
            Action("Mark place") { edit.value = engine.capture() }
            Action("Start segment count") { engine.countSegment() }
            Action("Pause or resume") { engine.pause() }
            Action("Finish") { engine.finish() }
        }
        else -> {
            Title("${route?.name ?: "Journey"} · ${session.state.name}")
            Action("Confirm next landmark") { perform(error) { engine.confirm() } }
            Action("Crossing") { engine.crossing() }
            Action("Recovery") { engine.recovery() }
            Action("Pause or resume") { engine.pause() }
            Action("End journey") { engine.finish() }
            // Buttons are numbered from 1 but pass the 0-based index, so "Confirm 3" calls
            // confirm(2).
            route?.landmarks?.forEachIndexed { index, landmark ->
                Action("Confirm ${index + 1}: ${engine.place(landmark.placeId)?.name ?: "landmark"}") { perform(error) { engine.confirm(index) } }
            }
        }
    }
    // The ask buttons need a live session; an interrupted one must be resumed first.
    if (session != null && !session.interrupted) {
        Title("Ask")
        // Each button speaks the text the coordinator returns at the moment of the tap. Repeat
        // speaks lastPrompt as it stands then.
        Action("What is next") { engine.say(engine.next()) }
        Action("Repeat") { engine.say(engine.lastPrompt) }
        Action("Where am I") { engine.say(engine.where()) }
        Action("Which way") { engine.say(engine.whichWay()) }
        Action("Progress") { engine.say(engine.progress()) }
    }
    Title("Around me")
    // Reading live.value recomposes this list when a fix arrives or ages.
    val fix = live.value.let { engine.freshFix() }
    // Only places with a stored fix can be ranked. They are sorted by a PlaceDistanceComparator
    // built from the current fix.
    if (fix == null) Text("No fresh usable location. Around me needs a current position.")
    else archive.value.places.filter { it.fix != null }.sortedWith(PlaceDistanceComparator(fix)).forEach { PlaceRow(it, engine, fix, edit) }
    Action("Identify NFC marker") {
        // Stored markers are compared as plain strings with the uppercase hex id from scanMarker,
        // so a marker matches only in that same form. archive.value is read when the tag arrives,
        // not when the button was drawn.
        activity.scanMarker { id -> engine.say(archive.value.places.firstOrNull { it.marker == id }?.let { "This tag marks ${it.name}." } ?: "This tag marks no saved place.") }
    }
    // ACTION_DIAL opens the dialer with the number filled in and places no call. Uri.encode
    // escapes the number, so "+1 555" becomes "%2B1%20555" in the tel: URI.
    if (prefs.value.contact.isNotBlank()) Action("Call ${prefs.value.contact}") { activity.open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(prefs.value.contact)}"))) }
    // Weather appears only when it is enabled and a fresh fix exists. Its remembered state is
    // dropped when either condition stops holding.
    if (prefs.value.onlineWeather && fix != null) {
        val weather = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        // The scope is cancelled when this part leaves composition, which also cancels a fetch
        // still running.
        val scope = rememberCoroutineScope()
        // busy is set before launching, so the button is replaced and a second tap cannot start
        // another fetch. loadWeather receives both state holders.
        if (busy.value) Text("Fetching weather…") else Action("Weather") { busy.value = true; scope.launch { loadWeather(fix, weather, busy) } }
        Text(weather.value)
    }
}

/**
 * Lists saved places in PlaceNameComparator order. The place whose id equals selected expands into
 * PlacePanel, and the others are buttons. Because selected holds one id, tapping another place
 * collapses the open one.
 */
@Composable
private fun ColumnScope.PlacesPage(
    activity: MainActivity, repo: Repository, engine: Coordinator, archive: State<Archive>, edit: MutableState<Place?>, error: MutableState<String?>,
    confirmAction: MutableState<Pair<String, () -> Unit>?>, selected: MutableState<String?>, page: MutableState<String>,
) {
    // Uses the same capture as marking during a recording, so a place added here while recording
    // can also become a landmark.
    Action("Add place") { edit.value = engine.capture() }
    archive.value.places.sortedWith(PlaceNameComparator()).forEach { place ->
        if (place.id == selected.value) PlacePanel(place, activity, archive, repo, engine, edit, error, confirmAction, selected, page)
        else TextButton({ selected.value = place.id }) { Text("${place.name}${if (place.favorite) " · favourite" else ""}") }
    }
}

/**
 * Dialog for creating or editing a place, with an optional voice note and, for new places captured
 * while recording, landmark fields.
 */
@Composable
private fun PlaceDialog(place: Place, activity: MainActivity, repo: Repository, engine: Coordinator, edit: MutableState<Place?>) {
    // Keyed on place, so the fields reset when edit holds a different place value; an equal value
    // keeps the typed text.
    val name = remember(place) { mutableStateOf(place.name) }
    val hint = remember(place) { mutableStateOf(place.hint) }
    val category = remember(place) { mutableStateOf(place.category) }
    val aliases = remember(place) { mutableStateOf(place.aliases) }
    val building = remember(place) { mutableStateOf(place.building) }
    val floor = remember(place) { mutableStateOf(place.floor) }
    val review = remember(place) { mutableStateOf(place.reviewDate) }
    // Instruction, steps and indoor start empty for every place and matter only when marking.
    val instruction = remember(place) { mutableStateOf("") }
    val steps = remember(place) { mutableStateOf("") }
    val favorite = remember(place) { mutableStateOf(place.favorite) }
    val indoor = remember(place) { mutableStateOf(false) }
    val voiceData = remember(place) { mutableStateOf<String?>(place.voiceNote) }
    val recordingVoice = remember { mutableStateOf(false) }
    // One VoiceNote exists while the dialog stays composed; VoiceNoteDisposer is the disposal
    // result when the dialog leaves composition.
    val voice = remember { VoiceNote(activity) }
    DisposableEffect(voice) { VoiceNoteDisposer(voice) }
    // Runs on first composition too, while the flag is false, so stop is called once as the dialog
    // opens. After that it runs each time Stop recording turns the flag off. An empty result
    // leaves any earlier note in place.
    LaunchedEffect(recordingVoice.value) {
        if (!recordingVoice.value) perform(activity.error) { voice.stop().takeIf { it.isNotEmpty() }?.let { voiceData.value = it } }
    }
    // Read straight from the repository's current value, not collected. It decides between editing
    // and creating.
    val existing = repo.archive.value.places.any { it.id == place.id }
    val session = repo.session.value
    // A new place captured during the current recording becomes one of its landmarks.
    val marking = !existing && session?.recording == true && place.captureRouteId == session.routeId
    // Dismissing by back or an outside tap discards every edit. Saving calls repo.place for an
    // existing place and engine.saveMark for a new one, passing a null instruction as "". The
    // dialog closes only when saving did not throw.
    AlertDialog(
        onDismissRequest = { edit.value = null },
        title = { Text(if (existing) "Edit place" else "New place") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Field("Name", name.value) { name.value = it }
                Field("Category", category.value) { category.value = it }
                Field("Hint", hint.value) { hint.value = it }
                Field("Aliases", aliases.value) { aliases.value = it }
                Field("Building", building.value) { building.value = it }
                Field("Floor", floor.value) { floor.value = it }
                Check("Favourite", favorite.value) { favorite.value = it }
                Field("Review date", review.value) { review.value = it }
                if (marking) {
                    Field("Instruction to the next landmark", instruction.value) { instruction.value = it }
                    Field("Steps (leave blank for the sensor count)", steps.value) { steps.value = it }
                    Check("Indoor landmark", indoor.value) { indoor.value = it }
                }
                // The flag is set only after start succeeds, so a failed start never shows the
                // recording dialog.
                Action("Record voice note") {
                    activity.withPermissions(Manifest.permission.RECORD_AUDIO) { ok ->
                        if (ok) perform(activity.error) { voice.start(); recordingVoice.value = true }
                        else activity.error.value = "Recording a voice note needs the microphone permission."
                    }
                }
                // Play is offered only for a non-empty note, whether freshly recorded or already
                // stored.
                voiceData.value?.takeIf { it.isNotEmpty() }?.let { note -> Action("Play voice note") { perform(activity.error) { voice.play(note) } } }
            }
        },
        confirmButton = {
            PlaceDialogConfirmButton(
                { saved, text, count, inside -> perform(activity.error) { if (existing) repo.place(saved) else engine.saveMark(saved, text ?: "", count, inside); edit.value = null } },
                name, hint, category, aliases, building, floor, favorite, review, voiceData, place, instruction, steps, indoor, name.value.isNotBlank(), recordingVoice,
            )
        },
        dismissButton = { TextButton({ edit.value = null }) { Text("Cancel") } },
    )
    // onDismissRequest does nothing, so back and outside taps cannot close this dialog; only its
    // button can.
    if (recordingVoice.value) AlertDialog(
        onDismissRequest = {}, title = { Text("Recording voice note") }, text = { Text("Speak now. Recording stops at 60 seconds.") },
        confirmButton = { RecordingDialogButton(recordingVoice) { Text("Stop recording") } },
    )
}

/**
 * Route detail page showing review status, caution, landmarks, shared segments and earlier
 * revisions, with status actions, follow actions, a landmark editor and an attach-segment dialog.
 */
@Composable
private fun ColumnScope.RoutePage(route: Route, activity: MainActivity, repo: Repository, engine: Coordinator, archive: State<Archive>, error: MutableState<String?>, page: MutableState<String>) {
    val editIndex = remember { mutableStateOf<Int?>(null) }
    val sharedDialog = remember { mutableStateOf(false) }
    Title(route.name)
    // Unavailable takes precedence over review state. A ready route with no reviewed time shows
    // "Reviewed " with no date.
    Text("${if (route.unavailable) "Unavailable" else if (route.ready) "Reviewed ${route.reviewed?.let(::date) ?: ""}" else "Draft: needs review"} · revision ${route.revision}${if (route.exploration) " · exploration" else ""}")
    // The field has no local state. Each keystroke saves a copy of the route through repo.route,
    // and the text shown is whatever caution the next route value carries.
    Field("Caution", route.caution) { perform(error) { repo.route(route.copy(caution = it)) } }
    route.landmarks.forEachIndexed { index, landmark ->
        Text("${index + 1}. ${engine.place(landmark.placeId)?.name ?: "Missing place"}. ${landmark.instruction} ${landmark.steps?.let { "$it steps, ${landmark.stepSource.lowercase()}" } ?: "Steps unknown"}${if (landmark.indoor) ", indoor" else ""}")
        Action("Edit landmark ${index + 1}") { editIndex.value = index }
    }
    // Link indices are 0-based and shown from 1, so localStart 0 and localEnd 2 read "landmarks 1
    // to 3".
    route.shared.forEach { link -> Text("Shared from ${archive.value.routes.find { it.id == link.sourceRouteId }?.name ?: "a removed route"}: landmarks ${link.localStart + 1} to ${link.localEnd + 1}") }
    // Earlier revisions are the routes whose parent equals this route's id.
    archive.value.routes.filter { it.parent == route.id }.forEach { Text("Earlier revision: ${it.name}") }
    // Review and availability changes go through repo.route, while landmark edits and detaching go
    // through repo.revise.
    if (!route.ready) Action("Mark reviewed") { perform(error) { repo.route(route.copy(ready = true, reviewed = System.currentTimeMillis())) } }
    Action(if (route.unavailable) "Mark available" else "Mark unavailable") { perform(error) { repo.route(route.copy(unavailable = !route.unavailable)) } }
    // The page switches to Home only after startFollowing returns. A failure keeps this page open
    // and shows the error.
    Action("Follow") { activity.withPermissions(*locationPermissions) { perform(error) { engine.startFollowing(route); page.value = "Home" } } }
    Action("Follow without location") { perform(error) { engine.startFollowing(route, manual = true); page.value = "Home" } }
    Action("Attach shared segment") { sharedDialog.value = true }
    if (route.shared.isNotEmpty()) Action("Detach shared segments") { perform(error) { repo.revise(route.copy(shared = emptyList())) } }
    // remember keyed on index resets the fields whenever a different landmark is chosen for
    // editing.
    editIndex.value?.let { index ->
        val landmark = route.landmarks[index]
        val instruction = remember(index) { mutableStateOf(landmark.instruction) }
        val steps = remember(index) { mutableStateOf(landmark.steps?.toString() ?: "") }
        val indoor = remember(index) { mutableStateOf(landmark.indoor) }
        AlertDialog(
            onDismissRequest = { editIndex.value = null }, title = { Text("Landmark ${index + 1}") },
            text = {
                Column {
                    Field("Instruction", instruction.value) { instruction.value = it }
                    Field("Steps", steps.value) { steps.value = it }
                    Check("Indoor landmark", indoor.value) { indoor.value = it }
                }
            },
            confirmButton = { RouteEditorApplyStepsButton({ perform(error, it) }, steps, { repo.revise(it) }, route, index, instruction, landmark, indoor, editIndex) },
            dismissButton = { TextButton({ editIndex.value = null }) { Text("Cancel") } },
        )
    }
    // The dialog's remembered choices live inside this branch. Closing and reopening it starts
    // with no source and both ends at 0.
    if (sharedDialog.value) {
        val sourceId = remember { mutableStateOf("") }
        val from = remember { mutableIntStateOf(0) }
        val to = remember { mutableIntStateOf(0) }
        // Stays null until a source is chosen, which keeps the landmark list hidden.
        val source = archive.value.routes.find { it.id == sourceId.value }
        AlertDialog(
            onDismissRequest = { sharedDialog.value = false }, title = { Text("Attach shared segment") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Candidates exclude this route, revisions, unreviewed drafts and unavailable
                    // routes.
                    archive.value.routes.filter { it.id != route.id && it.parent == null && it.ready && !it.unavailable }.forEach { candidate ->
                        Row(Modifier.fillMaxWidth().padding(8.dp).selectable(candidate.id == sourceId.value, role = Role.RadioButton) { sourceId.value = candidate.id; from.intValue = 0; to.intValue = 0 }) {
                            CandidateLabel(candidate, sourceId)
                        }
                    }
                    source?.landmarks?.forEachIndexed { index, landmark ->
                        val label = "${index + 1}. ${engine.place(landmark.placeId)?.name ?: "landmark"}"
                        // "(from)" is checked first, so when from and to are the same index, only
                        // "(from)" shows.
                        Text(label + if (index == from.intValue) " (from)" else if (index == to.intValue) " (to)" else "")
                        Row {
                            TextButton({ from.intValue = index }) { Text("From $label") }
                            TextButton({ to.intValue = index }) { Text("To $label") }
                        }
                    }
                }
            },
            confirmButton = { RouteAttachButton(source, { perform(error, it) }, { s, start, end -> repo.attachSegment(route, s, start, end) }, from, to, sharedDialog) },
            dismissButton = { TextButton({ sharedDialog.value = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Backup page: encrypted or plain export, import of a picked file, then a merge prompt for the
 * decoded archive.
 */
@Composable
private fun ColumnScope.BackupPage(activity: MainActivity, repo: Repository, error: MutableState<String?>) {
    val pass = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val incoming = remember { mutableStateOf<Archive?>(null) }
    val restore = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val report: (String) -> Unit = { error.value = it }
    Title("Backup")
    Field("Passphrase", pass.value, secret = true) { pass.value = it }
    Field("Repeat passphrase (export)", repeat.value, secret = true) { repeat.value = it }
    if (busy.value) Text("Working…") else {
        Action("Export encrypted backup") {
            // A blank passphrase or a mismatch is refused before any work starts. repo.export()
            // runs at tap time, and the job receives those bytes plus a CharArray copy of the
            // passphrase.
            if (pass.value.isBlank() || pass.value != repeat.value) error.value = "Enter the same passphrase twice."
            else { busy.value = true; scope.launch { BackupExportJob(repo.export(), pass.value.toCharArray(), activity, pass, repeat, report, busy).run() } }
        }
        // Plain export runs synchronously through perform, so failures from export or from writing
        // the file show in the dialog.
        Action("Export without encryption") { perform(error) { activity.export(repo.export(), encrypted = false) } }
        Action("Import backup") {
            // busy turns on when the file arrives, not when the picker opens. The import job gets
            // the bytes, the first passphrase field only, and incoming, which drives the merge
            // prompt below.
            activity.pickFile { bytes -> busy.value = true; scope.launch { BackupImportJob(repo, bytes, pass.value.toCharArray(), incoming, report, busy).run() } }
        }
    }
    // Shown whenever incoming holds an archive, with counts read from that archive.
    incoming.value?.let { archive ->
        Text("This backup holds ${archive.places.size} places, ${archive.routes.size} routes and ${archive.history.size} history entries.")
        Check("Restore settings and history", restore.value) { restore.value = it }
        // incoming is cleared only when merge does not throw, so a failed merge leaves the prompt
        // for another try.
        Action("Merge") { perform(error) { repo.merge(archive, restore.value); incoming.value = null } }
        Action("Cancel") { incoming.value = null }
    }
}

/**
 * Settings page. Each control writes a modified copy of the preferences back through the
 * repository as soon as it changes.
 */
@Composable
private fun ColumnScope.SettingsPage(repo: Repository, prefs: State<Preferences>) {
    // Choice, Check and Field callbacks copy from p, the preferences of the last composition.
    // NumberSetting parsers copy from prefs.value at the moment of typing.
    val p = prefs.value
    // The option label itself is stored, so a saved value must equal one of these strings for its
    // radio button to show as selected.
    Choice("Guidance mode", listOf("Essential", "Detailed", "On-demand"), p.mode) { repo.preferences(p.copy(mode = it)) }
    Choice("Output", listOf("Speech and haptics", "Speech", "Haptics only"), p.output) { repo.preferences(p.copy(output = it)) }
    Choice("Distance units", listOf("Walking steps", "Feet", "Meters"), p.units) { repo.preferences(p.copy(units = it)) }
    NumberSetting("Speech rate (0.5 to 2)", p.rate.toString(), repo) { t -> t.toFloatOrNull()?.let { prefs.value.copy(rate = it) } }
    NumberSetting("Speech pitch (0.5 to 2)", p.pitch.toString(), repo) { t -> t.toFloatOrNull()?.let { prefs.value.copy(pitch = it) } }
    NumberSetting("Step length in meters (0.2 to 1.5)", p.stepLength.toString(), repo) { t -> t.toDoubleOrNull()?.let { prefs.value.copy(stepLength = it) } }
    Field("Carrying the phone", p.carrying) { repo.preferences(p.copy(carrying = it)) }
    Check("Warnings", p.warnings) { repo.preferences(p.copy(warnings = it)) }
    Check("Dark theme", p.dark) { repo.preferences(p.copy(dark = it)) }
    Field("Contact phone number", p.contact) { repo.preferences(p.copy(contact = it)) }
    NumberSetting("Keep history days (1 to 3650)", p.retentionDays.toString(), repo) { t -> t.toIntOrNull()?.let { prefs.value.copy(retentionDays = it) } }
    Check("Online weather", p.onlineWeather) { repo.preferences(p.copy(onlineWeather = it)) }
    NumberSetting("Detailed report interval in seconds (10 to 3600)", p.detailInterval.toString(), repo) { t -> t.toIntOrNull()?.let { prefs.value.copy(detailInterval = it) } }
    NumberSetting("Battery reserve percent (1 to 100)", p.reservePercent.toString(), repo) { t -> t.toIntOrNull()?.let { prefs.value.copy(reservePercent = it) } }
}

/** A number is saved only when the repository's own validation accepts it. */
@Composable
private fun NumberSetting(label: String, value: String, repo: Repository, parse: (String) -> Preferences?) {
    // remember without a key keeps the typed text, so later changes to the same preference made
    // elsewhere do not refresh this field.
    val text = remember { mutableStateOf(value) }
    val valid = remember { mutableStateOf(true) }
    Field(label, text.value) { typed ->
        text.value = typed
        // Validation wraps the candidate in an otherwise default Archive, and any exception from
        // validate counts as rejection. For example, "abc" parses to null, so nothing is saved and
        // the warning shows; an empty field behaves the same way.
        val candidate = parse(typed)?.takeIf { runCatching { repo.validate(Archive(preferences = it)) }.isSuccess }
        valid.value = candidate != null
        // Every accepted keystroke is saved at once, so an intermediate entry that passes
        // validation is stored too.
        candidate?.let(repo::preferences)
    }
    if (!valid.value) Text("Not saved: enter a number in the range shown.")
}

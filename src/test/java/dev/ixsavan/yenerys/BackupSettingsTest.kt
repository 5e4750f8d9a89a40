/*
 * Drives the Backup and Settings screens end to end. An export starts a chooser whose wrapped send
 * intent carries a stream URI, and exported() maps that URI back to a file in the cache's exports
 * folder. import() types the passphrase, answers the file picker with a file and waits for either
 * the error or the summary dialog. The tests check encryption, passphrase matching, merging with
 * fresh ids, and preferences that are range-checked and then used in distance text and a call
 * intent. They also check weather fetched from a local server process for two latitudes.
 */
package dev.ixsavan.yenerys

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.core.content.FileProvider
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupSettingsTest : AppTest() {
    /** FileProvider keeps its roots for the process, which here outlives each test's folders. */
    @Before fun forgetFileRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    private fun exported(): File {
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        // The started activity is a chooser, so the send intent is first unwrapped from its
        // EXTRA_INTENT before the stream URI is read.
        val send = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        return File(File(app.cacheDir, "exports"), uri.lastPathSegment!!)
    }
    private fun import(file: File, passphrase: String) {
        type("Passphrase", passphrase); click("Import backup")
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The wait ends on either outcome, so each caller asserts which message actually appeared.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Cannot import", substring = true) or hasText("This backup holds", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun encryptedBackupIsExportedThenImportedWithItsPassphrase() {
        onboard(); repo.place(Place(name = "Gate")); repo.preferences(repo.preferences.value.copy(units = "Feet"))
        // The repeat differs by one letter, so the first export must be refused with the mismatch
        // message.
        click("Backup"); type("Passphrase", "river stones"); type("Repeat passphrase (export)", "river stone")
        click("Export encrypted backup"); shows("Enter the same passphrase twice."); click("OK")
        type("Repeat passphrase (export)", "river stones"); click("Export encrypted backup")
        val file = exported(); assertTrue(BackupCrypto.encrypted(file.readBytes()))
        // Units are switched after the export so the later restore can show that settings came
        // from the backup: Feet returns.
        repo.preferences(repo.preferences.value.copy(units = "Meters"))
        import(file, "wrong words"); shows("Cannot import: wrong passphrase"); click("OK")
        import(file, "river stones"); shows("This backup holds 1 places, 0 routes and 0 history entries.")
        click("Restore settings and history"); click("Merge")
        // Merge keeps the existing place and adds the imported copy under a new id, with
        // "Imported: " before its source.
        assertEquals(listOf("Imported: Personal recording", "Personal recording"), repo.archive.value.places.map { it.source }.sorted())
        assertNotEquals(repo.archive.value.places[0].id, repo.archive.value.places[1].id)
        assertEquals("Feet", repo.preferences.value.units)
    }

    @Test fun plainBackupIsExportedAsJson() {
        onboard(); repo.place(Place(name = "Gate"))
        click("Backup"); click("Export without encryption")
        val text = exported().readText()
        assertTrue(text.contains("\"name\":\"Gate\"") && !BackupCrypto.encrypted(text.toByteArray()))
    }

    @Test fun settingsAreSavedWithinRangeAndUsed() {
        onboard(); repo.place(Place(name = "Bench", fix = Fix(52.001, 13.0, 5.0, 0)))
        click("Settings"); click("Meters"); click("Haptics only"); click("Dark theme")
        // 5 lies outside 0.2 to 1.5, so the value is not stored and the screen says so.
        type("Step length in meters (0.2 to 1.5)", "5"); shows("Not saved")
        type("Step length in meters (0.2 to 1.5)", "0.8"); type("Contact phone number", "5550100")
        val prefs = repo.preferences.value
        assertEquals(Preferences(units = "Meters", output = "Haptics only", dark = true, stepLength = 0.8, contact = "5550100", onboarded = true), prefs)
        engine.location(Fix(52.0, 13.0, 5.0, System.currentTimeMillis()))
        // The bench is 0.001 degrees of latitude north of the fix, about 111 m, written in meters
        // because of the unit chosen above.
        click("Home"); shows("Approximately 111 meters")
        click("Call 5550100"); assertEquals("tel:5550100", shadowOf(compose.activity).nextStartedActivity.data.toString())
    }

    @Test fun weatherComesFromTheServiceForTheFix() {
        // Binding port 0 gets a free port from the system; the socket closes at once, leaving the
        // port for the server process.
        val port = ServerSocket(0).use { it.localPort }
        val stub = ProcessBuilder("java", "stubs/WeatherStub.java", "$port").redirectErrorStream(true).start()
        try {
            // Reading the first output line blocks until the server reports that it is listening,
            // so the app's requests cannot reach it too early.
            assertTrue(stub.inputStream.bufferedReader().readLine().startsWith("listening"))
            System.setProperty("yenerys.weather.url", "http://127.0.0.1:$port")
            onboard(); repo.preferences(repo.preferences.value.copy(onlineWeather = true))
            // The stand-in's model: 30 Celsius at the equator, 0.45 less for each degree of latitude.
            listOf(60.0 to "3.0", 0.0 to "30.0").forEach { (lat, temperature) ->
                engine.location(Fix(lat, 10.0, 5.0, System.currentTimeMillis())); click("Weather")
                // At latitude 60 the model gives 30 - 0.45 × 60 = 3.0. The wait needs exactly one
                // node that shows both the service name and that temperature.
                compose.waitUntil(10_000) { compose.onAllNodes(hasText("Open-Meteo", substring = true) and hasText("Temperature $temperature Celsius", substring = true)).fetchSemanticsNodes().size == 1 }
            }
        } finally { stub.destroy(); System.clearProperty("yenerys.weather.url") }
    }
}

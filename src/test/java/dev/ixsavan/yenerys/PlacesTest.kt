/*
 * Covers places through the screen: the Around-me list ordered by distance from a fix, adding,
 * editing, opening in a map app, deleting, voice notes and NFC markers. Microphone replaces the
 * recorder's shadow, so stopping a recording writes known bytes; the test compares them with the
 * Base64 note stored on the place. The NFC tests switch on both the adapter and the system
 * feature, then dispatch one mock tag to bind it, collide with it, identify it and unbind it.
 */
package dev.ixsavan.yenerys

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.util.DataSource

/** The phone's microphone here: what it "hears" is written to the recorder's file when it stops. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    /**
     * super.stop() runs first, and only then is the file at outputPath filled with the heard
     * bytes.
     */
    @Implementation override fun stop() { super.stop(); File(outputPath).writeBytes(heard) }
    companion object { val heard = byteArrayOf(1, 2, 3, 4) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class])
class PlacesTest : AppTest() {
    /**
     * door and bench have fixes 0.002 degrees apart; kiosk has none, so it never appears in
     * distance lists.
     */
    private val door = Place(name = "Front door", fix = Fix(52.0, 13.0, 5.0, 0))
    private val bench = Place(name = "Bench", fix = Fix(52.002, 13.0, 5.0, 0))
    private val kiosk = Place(name = "Kiosk")

    @Test fun aroundMeListsPositionedPlacesNearestFirst() {
        onboard(); listOf(door, bench, kiosk).forEach(repo::place)
        shows("No fresh usable location")
        engine.location(Fix(52.0025, 13.0, 5.0, System.currentTimeMillis())); compose.waitForIdle()
        // From 52.0025 the bench is 0.0005 degrees away, about 56 m, and the door 0.0025 degrees,
        // about 278 m, so the bench is listed first; the kiosk has no fix and is left out.
        assertTrue(y("Bench") < y("Front door")); compose.onNodeWithText("Kiosk").assertDoesNotExist()
        // The bench lies due south of the fix, hence bearing 180.
        shows("Approximately 80 walking steps, bearing 180 degrees")
        click("Edit Bench"); shows("Edit place")
    }

    @Test fun placesAreAddedEditedOpenedAndDeleted() {
        onboard(); listOf(door, bench).forEach(repo::place)
        click("Places"); assertTrue(y("Bench") < y("Front door"))
        // Names are trimmed: input of only spaces cannot be saved, and the next name is stored
        // without its outer spaces.
        click("Add place"); type("Name", "  "); compose.onNodeWithText("Save").assertIsNotEnabled()
        type("Name", "  Zebra crossing "); type("Category", "Crossing"); click("Save")
        assertEquals("Crossing", repo.archive.value.places.single { it.name == "Zebra crossing" }.category)
        click("Front door"); click("Edit Front door"); type("Hint", "Green door, two steps up"); click("Favourite"); click("Save")
        assertTrue(repo.archive.value.places.single { it.id == door.id }.let { it.hint == "Green door, two steps up" && it.favorite })
        click("Open Front door in a map app")
        // The geo URI holds the door's latitude and longitude twice, once as the map position and
        // once as the query.
        assertEquals("geo:52.0,13.0?q=52.0,13.0", shadowOf(compose.activity).nextStartedActivity.data.toString())
        repo.route(Route(name = "Walk", landmarks = listOf(Landmark(door.id))))
        // A place used by a route's landmark is not deleted; a dialog explains why.
        click("Delete Front door"); click("Confirm"); shows("This place is used by a route"); click("OK")
        click("Bench"); click("Delete Bench"); click("Confirm")
        assertEquals(listOf("Front door", "Zebra crossing"), repo.archive.value.places.map { it.name }.sorted())
    }

    @Test fun voiceNoteIsRecordedSavedAndPlayed() {
        onboard(); repo.place(door); shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var played: DataSource? = null
        // The provider records the source the player was given and reports a 1000 ms clip that is
        // ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { played = it; ShadowMediaPlayer.MediaInfo(1000, 0) }
        click("Places"); click("Front door"); click("Edit Front door")
        click("Record voice note"); shows("Recording voice note"); click("Stop recording")
        click("Save")
        val note = repo.archive.value.places.single().voiceNote
        // Flag 0 is Base64.DEFAULT; the stored note must decode to exactly the bytes Microphone
        // wrote.
        assertArrayEquals(Microphone.heard, android.util.Base64.decode(note, 0))
        click("Edit Front door"); click("Play voice note")
        assertTrue(played != null)
    }

    @Test fun phoneWithoutNfcIsTold() {
        onboard(); click("Identify NFC marker"); shows("This phone has no NFC.")
    }

    @Test fun nfcMarkersAreBoundRefusedIdentifiedAndRemoved() {
        onboard(); listOf(door, bench).forEach(repo::place)
        ShadowNfcAdapter.setNfcHardwareExists(true); shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(app))
        // A mock tag with a two-byte id and no technologies; the place stores that id as the hex
        // text asserted below.
        val tag = Tag.createMockTag(byteArrayOf(0x04, 0xA2.toByte()), intArrayOf(), arrayOf<Bundle>(), 0L)
        click("Places"); click("Front door"); click("Bind NFC marker to Front door"); click("Confirm")
        nfc.dispatchTagDiscovered(tag); compose.waitForIdle()
        assertEquals("04A2", repo.archive.value.places.single { it.id == door.id }.marker)
        click("Bench"); click("Bind NFC marker to Bench"); click("Confirm")
        // Binding the same tag to a second place is refused.
        nfc.dispatchTagDiscovered(tag); compose.waitForIdle(); shows("This tag is already assigned to another place."); click("OK")
        click("Home"); click("Identify NFC marker"); nfc.dispatchTagDiscovered(tag); compose.waitForIdle()
        assertEquals("This tag marks Front door.", spoken())
        click("Places"); click("Front door"); click("Remove NFC association")
        assertEquals("", repo.archive.value.places.single { it.id == door.id }.marker)
    }
}

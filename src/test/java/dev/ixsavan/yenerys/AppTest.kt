/*
 * Base for the screen tests: a compose rule launches MainActivity, and the helpers reach the app's
 * repository and coordinator through the application context. State a test writes through repo
 * therefore shows on screen, and taps on screen show up in repo. Tests usually call onboard first,
 * which marks the user as onboarded and can finish speech startup. They then drive the screen with
 * click, type and shows, and feed positions through simulateFix or engine.location.
 */
package dev.ixsavan.yenerys

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Starts the launcher activity as a user who has passed the welcome step, with its helpers. */
abstract class AppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    val app: YenerysApp get() = ApplicationProvider.getApplicationContext()
    val repo get() = app.repository
    val engine get() = app.coordinator

    fun onboard(speech: Boolean = true) {
        // Reports the last TextToSpeech instance as started with status 0, the platform's success
        // code, so spoken() can later read what it said.
        if (speech) shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(0)
        repo.preferences(repo.preferences.value.copy(onboarded = true)); compose.waitForIdle()
    }

    fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS,
    )

    /**
     * performScrollTo fails on nodes outside a scrolling container, so it runs inside runCatching;
     * the click happens either way.
     */
    fun click(text: String) { compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick(); compose.waitForIdle() }
    fun type(label: String, text: String) { compose.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performTextReplacement(text); compose.waitForIdle() }
    fun shows(text: String) = compose.onNodeWithText(text, substring = true).assertExists()
    /** How far down the screen the text stands, to check the order of a list. */
    fun y(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
    fun spoken(): String = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText ?: ""

    /** A fix from the phone's GPS, ageSeconds old, delivered to the app's listeners. */
    fun simulateFix(lat: Double, lon: Double, ageSeconds: Long = 0) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            // Only the monotonic timestamp is moved back, so the fix is ageSeconds old by that
            // clock: ageSeconds = 4 subtracts 4,000,000,000 ns.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageSeconds * 1_000_000_000
        })
        // Idling the main looper delivers the location to the listeners before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

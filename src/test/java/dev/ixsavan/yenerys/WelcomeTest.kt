/*
 * Checks the first-run welcome. The test fires the speech engine's init, checks the offline-voice
 * notice, presses the speech test, then presses Get started and checks both the stored onboarded
 * flag and the home screen.
 */
package dev.ixsavan.yenerys

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun firstRunWelcomesSpeaksAndOpensHome() {
        // This is the engine MainActivity created when the rule launched it.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Init is fired by hand with SUCCESS, so the app continues as though an engine were ready.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onNodeWithText("No matching offline voice", substring = true).assertExists()
        compose.onNodeWithText("Test speech").performClick()
        assertTrue(tts.lastSpokenText.startsWith("Welcome to Yenerys"))
        compose.onNodeWithText("Get started").performClick()
        // Reads the repository's preferences directly, so the flag itself is checked and not only
        // the screen.
        assertTrue((compose.activity.application as YenerysApp).repository.preferences.value.onboarded)
        compose.onNodeWithText("Record a route").assertExists()
    }
}

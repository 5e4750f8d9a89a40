/*
 * Renders the onboarding welcome step with introductory text, a speech test and a button that
 * marks onboarding as done. The speech test only goes through the coordinator, while the step
 * reads live speech text from the live state. The final action saves updated preferences through
 * the repository.
 */
package dev.ixsavan.yenerys

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable internal fun ColumnScope.WelcomeStep(prefs: State<Preferences>, repo: Repository, live: State<LiveState>, engine: Coordinator) {
    Title("Your places. Your pace.")
    Text("Remember recognizable landmarks and the routes between them. Record with your cane and orientation skills. Confirm actual entrances yourself; location estimates do not assess traffic or obstacles.")
    Text("Routes stay on this phone. Speech and manual landmarks work without a cloud account. Try rehearsal before a walk.")
    // Test speech only asks the coordinator to speak and saves nothing.
    Action("Test speech") { engine.say("Welcome to Yenerys. This is your speech preview. Every action is also available as a labeled button.") }
    // Shows the current speech text from the live state and recomposes when that State changes.
    Text(live.value.speech)
    // Copies the current preferences and only sets onboarded to true, so other saved settings are
    // kept.
    Action("Get started") { repo.preferences(prefs.value.copy(onboarded = true)) }
}

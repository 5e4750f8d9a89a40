/*
 * Launches the app under Robolectric and drives it by visible text, in a fixed order inside one
 * open scenario: presses each requested button, prints every semantics text, then draws the root
 * view into a bitmap. The empty compose rule starts no activity of its own; it attaches to
 * whatever the scenario launches.
 */
package dev.ixsavan.yenerys

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches the manifest's launcher activity as Android does, presses
 * the buttons named in -Dclicks (comma-separated), prints the screen's text (dialogs
 * too) and writes target/screen.png. Left out of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Being empty, this rule only finds composables once ActivityScenario has started an activity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The !! throws if no launcher activity is declared; NEW_TASK is needed because the intent
        // starts from the application context.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            System.getProperty("clicks").orEmpty().split(",").filter { it.isNotBlank() }.forEach {
                // A property of "Save, Next" yields "Save" then "Next" after trimming, and blank
                // entries are skipped; waitForIdle lets recomposition settle before the next
                // lookup.
                compose.onNodeWithText(it.trim()).performScrollTo().performClick(); compose.waitForIdle()
            }
            // Walks depth-first, joining each node's text parts with spaces and skipping nodes
            // without text.
            fun texts(node: SemanticsNode): List<String> =
                listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")) + node.children.flatMap(::texts)
            // All roots and the unmerged tree are read, so dialog windows and nested texts each
            // get their own line.
            println(compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).joinToString("\n"))
            scenario.onActivity { activity ->
                val view = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, so target must already exist.
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}

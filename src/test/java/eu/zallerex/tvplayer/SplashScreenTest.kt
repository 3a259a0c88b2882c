/*
 * Renders SplashScreen on its own inside a bare ComponentActivity and checks that the label for
 * the given startup step, read from the app's string resources, appears in the Compose semantics
 * tree. Frames are advanced by hand on a paused choreographer, and the texts are gathered from
 * every view root Compose reports as created.
 */
package eu.zallerex.tvplayer

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    @Test
    fun splashShowsTheCurrentStepFromTheAppResources() {
        // While paused, frames run only when the main looper is idled, so the test decides how
        // much animation time passes.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val roots = mutableListOf<ViewRootForTest>()
        // Records every Compose view root as it is created, since the test has no other handle on
        // the composition's semantics.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SplashScreen(progress = 0.5f, currentStep = StartupCheckStep.CHECK_USER_DEVICE, onFinished = {})
        }
        // Twenty idles of 16 ms each advance about 320 ms, enough frames for the step label to be
        // composed.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        val texts = roots.flatMap { collectTexts(it.semanticsOwner.unmergedRootSemanticsNode) }
        val expected = activity.getString(R.string.startup_step_check_user_device)
        assertTrue("$texts", texts.contains(expected))
    }

    /**
     * Walks the unmerged tree depth-first and collects each node's own text entries, so a label
     * nested inside a merged parent is still found.
     */
    private fun collectTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { collectTexts(it) }
}

package br.com.cyveza.noar

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.center
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import br.com.cyveza.noar.stubs.DesktopStandIn
import br.com.cyveza.noar.stubs.KeyStoreStandIn
import br.com.cyveza.noar.stubs.LocaleStandIn
import br.com.cyveza.noar.stubs.NsdStandIn
import br.com.cyveza.noar.ui.MainViewModel
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * Starts MainActivity for one test, on a clean host: Robolectric makes a new Application per test,
 * but AndroidViewModelFactory keeps the first one in a static, and the stand-ins keep theirs.
 */
fun appRule() = createAndroidComposeRule<MainActivity>().also {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    NsdStandIn.clear()
    LocaleStandIn.clear()
    KeyStoreStandIn.install()
}

/** A test of the app against a desktop stand-in that is up from start to end. */
@RunWith(RobolectricTestRunner::class)
abstract class WithDesktop {
    @get:Rule
    val rule = appRule()
    val desk = DesktopStandIn()

    @Before
    fun startDesk() {
        desk.start()
    }

    @After
    fun stopDesk() = desk.stop()
}

/**
 * Lets real time pass for the network and the desktop stand-in; the app's own clocks (main looper
 * and frames) run twice as fast, so its timers come round sooner.
 */
fun AppRule.settle(ms: Long = 200) {
    repeat((ms / 25).toInt().coerceAtLeast(1)) {
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        mainClock.advanceTimeBy(50)
    }
}

fun AppRule.waitFor(what: String, timeoutMs: Long = 10_000, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!ok()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        settle(50)
    }
}

fun AppRule.str(id: Int, vararg args: Any): String = activity.getString(id, *args)

/** Some node shows [text], or is described by it. */
fun AppRule.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).fetchSemanticsNodes().isNotEmpty()

fun AppRule.waitForText(text: String, substring: Boolean = false) = waitFor("\"$text\"") { shows(text, substring) }

val AppRule.vm: MainViewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]

/** What a user does to pair: pick [desk] in the search list, type [code], ask to pair. */
fun AppRule.enterCode(desk: DesktopStandIn, code: String = desk.code) {
    desk.announce(activity)
    waitForText(desk.name)
    onNodeWithText(desk.name).performClick()
    onNode(hasSetTextAction()).performTextInput(code)
    onNodeWithText(str(R.string.ob_pair)).performClick()
}

fun AppRule.pairWith(desk: DesktopStandIn) {
    enterCode(desk)
    waitFor("the session") { vm.ui.value.connected }
}

/** The clickable node described as [desc] (scene keys, pills with a description), the [i]th of them. */
fun AppRule.button(desc: String, i: Int = 0) = onAllNodes(hasContentDescription(desc) and hasClickAction())[i]

/** Presses [node] and keeps the finger down for [ms] of app time. */
fun AppRule.hold(node: SemanticsNodeInteraction, ms: Long = 3000) {
    node.performTouchInput { down(center) }
    mainClock.advanceTimeBy(ms)
    node.performTouchInput { up() }
}

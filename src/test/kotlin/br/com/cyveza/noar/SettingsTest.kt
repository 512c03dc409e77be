package br.com.cyveza.noar

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.Message
import br.com.cyveza.noar.stubs.DesktopStandIn
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
class SettingsTest : WithDesktop() {
    @Before
    fun openSettings() {
        desk.config = EngineConfig(quickSetupDone = true)
        rule.pairWith(desk)
        rule.onNodeWithText(rule.str(R.string.app_name)).performClick()
        rule.waitForText(rule.str(R.string.set_title))
    }

    private fun section(label: Int) = rule.button(rule.str(label)).performClick()

    /** The reorderable row that holds [name]. */
    private fun row(name: String) =
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions) and hasAnyDescendant(hasText(name)))

    @Test
    fun pcsRenameAndPassword() {
        rule.waitForText(rule.str(R.string.menu_connected))
        rule.onNodeWithText(rule.str(R.string.pcs_edit)).performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Main PC")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("s3cret")
        rule.onNodeWithText(rule.str(R.string.pc_pw_send)).performClick()
        rule.waitForText(rule.str(R.string.pc_pw_sent))
        assertEquals("s3cret", desk.password)
        rule.onNodeWithText(rule.str(R.string.save)).performClick()
        rule.waitForText("Main PC")
        rule.onNodeWithText(rule.str(R.string.set_back)).performClick()
        rule.waitForText("Main PC") // the connection pill
    }

    @Test
    fun pcsPairAnotherAndForget() {
        rule.onNodeWithText(rule.str(R.string.pcs_pair)).performClick()
        rule.waitForText(rule.str(R.string.ob_search))
        rule.onNodeWithText(rule.str(R.string.ob_close)).performClick()
        rule.waitForText(rule.str(R.string.take))

        rule.onNodeWithText(rule.str(R.string.app_name)).performClick()
        rule.onNodeWithText(rule.str(R.string.pcs_edit)).performClick()
        rule.onNodeWithText(rule.str(R.string.pc_forget)).performClick()
        rule.waitForText(rule.str(R.string.pc_forget_q, desk.name))
        rule.onNodeWithText(rule.str(R.string.pc_forget_yes)).performClick()
        rule.waitForText(rule.str(R.string.ob_search))
        assertFalse(rule.vm.ui.value.connected)
    }

    @Test
    fun pairingAnotherPcWhileLiveMovesTheSessionToIt() {
        val second = DesktopStandIn("Second PC").start()
        try {
            rule.onNodeWithText(rule.str(R.string.pcs_pair)).performClick()
            rule.enterCode(second)
            rule.waitFor("the session on the second PC") { rule.vm.ui.value.connected && second.received.any { it is Message.Hello } }
            assertEquals(second.hostId, rule.vm.ui.value.activeHostId)
        } finally {
            second.stop()
        }
    }

    @Test
    fun mesaSection() {
        section(R.string.tab_mesa)
        rule.onNode(hasContentDescription(rule.str(R.string.drag_desc, "Camera"))).performTouchInput {
            down(center)
            advanceEventTime(1000)
            repeat(10) { moveBy(Offset(0f, 10f)) }
            up()
        }
        rule.waitFor("the dragged order") { desk.config.mesa.take(2).map { it.ref.name } == listOf("Screen", "Camera") }
        row("Break").performCustomAccessibilityActionWithLabel(rule.str(R.string.move_up))
        rule.waitFor("the moved order") { desk.config.mesa.take(3).map { it.ref.name } == listOf("Screen", "Break", "Camera") }

        rule.button(rule.str(R.string.show_in_mesa, "Screen")).performClick()
        rule.waitFor("Screen hidden") { !desk.config.mesa.first { it.ref.name == "Screen" }.visible }

        rule.button(rule.str(R.string.fps_n, 5)).performScrollTo().performClick()
        rule.waitFor("5 fps thumbnails") { desk.received.filterIsInstance<Message.Subscribe>().lastOrNull()?.thumbnailsFps == 5 }

        rule.button(rule.str(R.string.quick_in, "Desktop audio")).performScrollTo().performClick()
        rule.waitFor("three quick mics") { desk.config.quick.size == 3 }
        rule.waitForText(rule.str(R.string.quick_full))
        rule.onNode(hasContentDescription(rule.str(R.string.quick_in, "Music"))).assertHasNoClickAction()

        rule.onNodeWithText(rule.str(R.string.set_back)).performClick()
        rule.waitForText(rule.str(R.string.take))
        assertFalse(rule.shows("Screen") && rule.onAllNodes(hasContentDescription("Screen") and hasClickAction()).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun mixerSection() {
        section(R.string.tab_mixer)
        rule.waitForText(rule.str(R.string.mixer_quick_tag, rule.str(R.string.kind_mic)))
        row("Music").performCustomAccessibilityActionWithLabel(rule.str(R.string.move_up))
        rule.waitFor("the moved order") { desk.config.mixer.map { it.ref.name } == listOf("Mic 1", "Mic 2", "Music", "Desktop audio") }
        rule.button(rule.str(R.string.show_in_mixer, "Music")).performClick()
        rule.waitFor("Music hidden") { !desk.config.mixer.first { it.ref.name == "Music" }.visible }
    }

    @Test
    fun deckSection() {
        section(R.string.tab_deck)
        rule.onNodeWithText(rule.str(R.string.deck_fill_btn)).performClick()
        rule.waitForText(rule.activity.resources.getQuantityString(R.plurals.deck_filled, 3, 3))
        assertEquals(3, desk.config.deck.count { it != null })
        rule.onNodeWithText(rule.str(R.string.deck_fill_btn)).performClick()
        rule.waitForText(rule.str(R.string.deck_filled_none))

        rule.onNodeWithText(rule.str(R.string.deck_clear_btn)).performClick()
        rule.onNodeWithText(rule.activity.resources.getQuantityString(R.plurals.deck_clear_yes, 3, 3)).performClick()
        rule.waitFor("an empty deck") { desk.config.deck.all { it == null } }
    }

    private fun lastLocale() = desk.received.filterIsInstance<Message.SetLocale>().lastOrNull()?.locale

    @Test
    fun tabletLanguageFollowsTheChoiceAndThePcHearsIt() {
        section(R.string.set_tablet)
        val ctx = rule.activity
        val pt = ctx.createConfigurationContext(Configuration(ctx.resources.configuration).apply { setLocale(Locale("pt")) })
        val (language, idioma) = rule.str(R.string.tablet_lang) to pt.getString(R.string.tablet_lang)
        val system = pt.getString(R.string.lang_system, rule.str(R.string.lang_en))
        rule.button(rule.str(R.string.lang_pt)).performClick()
        rule.waitForText(idioma)
        rule.waitFor("the PC told") { lastLocale() == "pt" }

        rule.button(system).performClick()
        rule.waitForText(language)
        rule.waitFor("the PC told") { lastLocale() == "en-US" }
    }

    private val prefs get() = runBlocking { (rule.activity.application as NoArApp).container.stores.prefsFlow.first() }

    @Test
    fun tabletHapticsAndTicksAreSavedAndTicksFollowHaptics() {
        section(R.string.set_tablet)
        rule.button(rule.str(R.string.haptics)).performClick()
        rule.waitForText(rule.str(R.string.ticks_off))
        rule.onNode(hasContentDescription(rule.str(R.string.ticks))).assertHasNoClickAction()
        rule.button(rule.str(R.string.haptics)).performClick()
        rule.waitForText(rule.str(R.string.ticks_desc))
        rule.button(rule.str(R.string.ticks)).performClick()
        rule.waitFor("ticks off") { !prefs.faderTicks }

        rule.activityRule.scenario.recreate()
        rule.waitForText(rule.str(R.string.tablet_lang))
        assertEquals(true to false, prefs.let { it.haptics to it.faderTicks })
    }

    /** Whether the pixels under [node] show the green of the "Saved" flash. */
    private fun green(node: SemanticsNodeInteraction): Boolean {
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        val b = node.fetchSemanticsNode().boundsInWindow
        return (b.left.toInt() until b.right.toInt()).any { x ->
            (b.top.toInt() until b.bottom.toInt()).any { y ->
                val c = bmp.getPixel(x, y)
                Color.green(c) > 90 && Color.green(c) > Color.red(c) + 40 && Color.green(c) > Color.blue(c) + 20
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun savedFlashesAfterAChange() {
        section(R.string.set_tablet)
        val saved = rule.onNodeWithText(rule.str(R.string.set_saved))
        assertFalse(green(saved))
        rule.mainClock.autoAdvance = false
        rule.button(rule.str(R.string.haptics)).performClick()
        rule.waitFor("the flash") { green(saved) }
        rule.mainClock.advanceTimeBy(2000)
        assertFalse(green(saved))
    }
}

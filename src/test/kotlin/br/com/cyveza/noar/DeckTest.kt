package br.com.cyveza.noar

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import br.com.cyveza.noar.protocol.Bus
import br.com.cyveza.noar.protocol.DeckAction
import br.com.cyveza.noar.protocol.DeckButton
import br.com.cyveza.noar.protocol.DeckColor
import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.ItemMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeckTest : WithDesktop() {
    private val camera = EngineRef("s1", "Camera")
    private val logo = EngineRef("src-Logo", "Logo")

    private fun openDeck(vararg keys: DeckButton?, size: Int = 24) {
        desk.config = EngineConfig(quickSetupDone = true, deck = keys.toList() + List(size - keys.size) { null })
        rule.pairWith(desk)
        rule.onNodeWithText(rule.str(R.string.tab_deck)).performClick()
        rule.waitForText(rule.str(R.string.deck_edit))
    }

    private fun key(label: String, sub: Int, vararg args: Any) = rule.button("$label, ${rule.str(sub, *args)}")

    @Test
    fun keysCutShowAndHideOnThePc() {
        openDeck(
            DeckButton("Screen", action = DeckAction.SceneCut(EngineRef("s2", "Screen"))),
            DeckButton("Break", action = DeckAction.SceneCut(EngineRef("s3", "Break"), Bus.PREVIEW)),
            DeckButton("Logo", action = DeckAction.Item(camera, logo)),
            DeckButton("Gone", action = DeckAction.SceneCut(EngineRef("s9", "Gone"))),
        )
        rule.waitForText(rule.str(R.string.st_pvw)) // Screen starts on the preview
        key("Screen", R.string.deck_scene_cut).performClick()
        rule.waitFor("Screen on program") { desk.state.program?.name == "Screen" }
        rule.waitForText(rule.str(R.string.st_pgm))
        key("Break", R.string.deck_scene_pvw).performClick()
        rule.waitFor("Break on preview") { desk.state.preview?.name == "Break" }

        rule.waitForText(rule.str(R.string.st_on))
        key("Logo", R.string.deck_item_toggle).performClick()
        rule.waitFor("Logo hidden") { !desk.state.scene(camera)!!.items.first { it.source == logo }.visible }
        rule.waitFor("the visible badge gone") { !rule.shows(rule.str(R.string.st_on)) }

        rule.waitForText(rule.str(R.string.st_missing))
        key("Gone", R.string.deck_missing, rule.str(R.string.engine_obs)).performClick()
        rule.waitForText(rule.str(R.string.toast_missing, "Gone", rule.str(R.string.engine_obs)))
    }

    private val emptySlot = hasClickAction() and SemanticsMatcher("nothing in it") {
        it.children.isEmpty() && SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config
    }

    @Test
    fun editorAddsEditsAndRemovesAKey() {
        openDeck(size = 0) // a saved deck shorter than the grid: its tail still takes keys
        rule.onNodeWithText(rule.str(R.string.deck_edit)).performClick()
        rule.onAllNodes(emptySlot)[0].performClick()
        rule.waitForText(rule.str(R.string.ed_new))
        rule.onNode(hasSetTextAction()).performTextInput("Intro")
        rule.button(rule.str(R.string.hue_amber)).performClick()
        rule.button("Camera").performClick()
        rule.waitForText("Break")
        rule.onNodeWithText("Break").performClick()
        rule.button(rule.str(R.string.ed_to_pvw)).performScrollTo().performClick()
        rule.onNodeWithText(rule.str(R.string.save)).performClick()
        rule.waitFor("the new key on the PC") { desk.config.deck.getOrNull(0) != null }
        assertEquals(DeckButton("Intro", DeckColor.AMBER, DeckAction.SceneCut(EngineRef("s3", "Break"), Bus.PREVIEW)), desk.config.deck[0])

        key("Intro", R.string.deck_scene_pvw).performClick()
        rule.waitForText(rule.str(R.string.ed_edit))
        rule.button(rule.str(R.string.ed_item)).performScrollTo().performClick()
        rule.button(rule.str(R.string.ed_hide)).performScrollTo().performClick()
        rule.onNodeWithText(rule.str(R.string.save)).performClick()
        rule.waitFor("the edited key on the PC") { desk.config.deck[0]?.action is DeckAction.Item }
        assertEquals(ItemMode.HIDE, (desk.config.deck[0]!!.action as DeckAction.Item).mode)

        key("Intro", R.string.deck_item_hide).performClick()
        rule.onNodeWithText(rule.str(R.string.ed_remove)).performClick()
        rule.waitFor("the key removed on the PC") { desk.config.deck[0] == null }
        assertNull(desk.config.deck[0])
    }
}

package br.com.cyveza.noar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.protocol.Reconciler
import br.com.cyveza.noar.ui.theme.C

@Composable
private fun DeckSection(live: Live, state: UiState, model: MainViewModel, padV: Float) {
    val haptics = LocalHaptics.current
    val nomeMesa = engineName(live.engine.kind)
    // Without an active item, the host name is shown.
    val nomeAtivo = state.active?.name ?: live.hostName
    // Clearing the deck takes two clicks: the first arms, the second confirms.
    var confirmClear by remember { mutableStateOf(false) }
    // Empty slots are null, so count is the number of occupied slots.
    val count = live.config.deck.count { it != null }
    val resources = LocalContext.current.resources
    Head(
        stringResource(R.string.tab_deck),
        stringResource(R.string.deck_set_desc, nomeMesa, nomeAtivo),
        padV
    )
    Column(
        Modifier.padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SetRow(stringResource(R.string.deck_fill), stringResource(R.string.deck_fill_desc)) {
            // The gain is measured against count from the last composition, so filling a deck from
            // 3 to 7 occupied slots reports 4 added.
            Pill(stringResource(R.string.deck_fill_btn), onClick = {
                haptics.click()
                val filled = Reconciler.fillDeckWithScenes(live.config, live.state)
                val added = filled.deck.count { it != null } - count
                model.updateConfig { filled }
                val text = if (added > 0) {
                    // pluralStringResource is composable and cannot run inside onClick, so
                    // Resources is used; added picks the plural form and fills the format
                    // argument.
                    UiText.Raw(resources.getQuantityString(R.plurals.deck_filled, added, added))
                } else {
                    // Zero added, as on an already full deck, gets the non-plural message.
                    UiText.res(R.string.deck_filled_none)
                }
                model.toastText(text)
            })
        }
        if (confirmClear) {
            SetRow(
                pluralStringResource(R.plurals.deck_clear_q, count, count, nomeMesa, nomeAtivo),
                stringResource(R.string.deck_clear_undo),
                danger = true
            ) {
                Pill(stringResource(R.string.cancel), onClick = { confirmClear = false })
                // Confirming nulls every slot but keeps the deck length.
                Pill(
                    pluralStringResource(R.plurals.deck_clear_yes, count, count),
                    bg = C.pgm,
                    onClick = {
                        haptics.confirm()
                        confirmClear = false
                        model.updateConfig { c -> c.copy(deck = c.deck.map { null }) }
                    }
                )
            }
        } else {
            SetRow(
                stringResource(R.string.deck_clear),
                pluralStringResource(R.plurals.deck_clear_desc, count, count)
            ) {
                // Disabled on an empty deck, so the confirmation never asks to clear zero slots.
                Pill(
                    stringResource(R.string.deck_clear_btn),
                    enabled = count > 0,
                    bg = Color.Transparent,
                    fg = C.negativeInk,
                    onClick = { confirmClear = true }
                )
            }
        }
    }
}

package br.com.cyveza.noar.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.app.LocaleManagerCompat
import br.com.cyveza.noar.R
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

/** Languages translated with the full UI. */
private val UI_LANGS = setOf("pt", "en")

@Composable
private fun TabletSection(ui: UiState, vm: MainViewModel, saved: Float) {
    val haptics = LocalHaptics.current
    val context = LocalContext.current
    // Only the first tag counts, so "pt-BR,en" gives "pt-BR". An empty list means no app-level
    // override and maps to "system".
    val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        .substringBefore(',').ifEmpty { "system" }
    // Matches on the base language of each LANGS entry, so "pt-BR" selects the entry whose code
    // starts with "pt". A tag with no bundled match falls back to "system".
    val activeCode = LANGS.firstOrNull { current.startsWith(it.first.substringBefore('-')) }
        ?.first ?: "system"
    // Read so the section recomposes when the configuration (and system locale) changes.
    LocalConfiguration.current
    val sysLocales = LocaleManagerCompat.getSystemLocales(context)
    // First system language that matches a bundled option; English otherwise.
    val sysCode = (0 until sysLocales.size()).mapNotNull { sysLocales[it]?.language }
        .firstOrNull { lang -> LANGS.any { it.first.startsWith(lang) } } ?: "en"
    // This cannot fail when sysCode came from the match above. The "en" fallback needs an entry in
    // LANGS starting with "en", or first() throws.
    val sysName = stringResource(LANGS.first { it.first.startsWith(sysCode) }.second)

    Head(stringResource(R.string.set_tablet), stringResource(R.string.tablet_desc), saved)
    H3(stringResource(R.string.tablet_lang))
    val opts = listOf("system" to stringResource(R.string.lang_system, sysName)) +
        LANGS.map { it.first to stringResource(it.second) }
    // 4-column grid: 44dp min touch target, raised cell = active.
    Column(Modifier.clip(Shapes.btn).background(C.ground).padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // Four cells per row. For example, 6 options give rows of 4 and 2, and the short row is
        // padded with 2 spacers below.
        opts.chunked(4).forEach { row ->
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top) {
                row.forEach { (code, label) ->
                    val active = activeCode == code
                    // IntrinsicSize.Min on the row plus fillMaxHeight gives every cell in a row
                    // the same height when a label wraps.
                    Box(
                        Modifier.weight(1f)
                            .heightIn(min = 44.dp).fillMaxHeight().clip(Shapes.field)
                            .background(if (active) C.raised else androidx.compose.ui.graphics.Color.Transparent)
                            .onPress(
                                label = label, role = Role.RadioButton,
                                click = remember(haptics, code) {
                                    {
                                        haptics.click()
                                        // An empty locale list clears the app override and follows
                                        // the system language again.
                                        androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(
                                            if (code == "system") androidx.core.os.LocaleListCompat.getEmptyLocaleList()
                                            else androidx.core.os.LocaleListCompat.forLanguageTags(code))
                                    }
                                }),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp), style = T.small.copy(
                            color = if (active) C.text else C.muted,
                            fontWeight = T.label.fontWeight),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        )
                    }
                }
                // Pad the last row's gaps so column widths stay stable.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    // Note whether the effective language has a full UI translation.
    val effLang = if (activeCode == "system") sysCode else activeCode.substringBefore('-')
    // Compared by base language, so any "pt-*" or "en-*" choice counts as fully translated.
    val full = effLang in UI_LANGS
    Text(
        stringResource(
            if (full) R.string.lang_note_full else R.string.lang_note_fallback,
            stringResource(R.string.app_name),
        ),
        modifier = Modifier.padding(top = 8.dp), style = T.small.copy(color = C.muted),
    )
    H3(stringResource(R.string.tablet_touch))
    val p = ui.prefs
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        SetRow(stringResource(R.string.haptics), stringResource(R.string.haptics_desc)) {
            // Toggles the value passed into updatePrefs, not the captured p, so the remembered
            // lambda never flips stale state.
            BigSwitch(p.haptics, stringResource(R.string.haptics), onClick = remember(vm) {{ vm.updatePrefs {x -> x.copy(haptics = !x.haptics) } }})
        }
        SetRow(stringResource(R.string.ticks),
            stringResource(if (p.haptics) R.string.ticks_desc else R.string.ticks_off),
            enabled = !p.haptics,
        ) {
            // Shown as off whenever haptics is off, while the stored faderTicks value is kept for
            // when haptics returns.
            BigSwitch(p.faderTicks && p.haptics, stringResource(R.string.ticks), p.haptics,
                remember(vm) {{ vm.updatePrefs {x -> x.copy(faderTicks = !x.faderTicks) } }})
        }
        SetRow(stringResource(R.string.screen_on), stringResource(R.string.screen_on_desc))
        SetRow(stringResource(R.string.orientation), stringResource(R.string.orientation_desc))
    }

}

/*
 * Renders the flow for pairing with a PC. It reads the PairingViewModel's `ui` and `found` state
 * and the MainViewModel's host list, then shows one of three steps in a shared card: a search
 * list, manual address entry or code entry. A side panel beside the card shows help or install
 * text. User input goes to the PairingViewModel, and leaving pairing mode always goes through
 * `main.setPairing(false)`. A finished pairing is noticed through `ui.done`, which is cleared by
 * `reset()` either when the screen exits or when it is disposed, so a later pairing starts fresh.
 */
package br.com.cyveza.noar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.cyveza.noar.R
import br.com.cyveza.noar.net.FoundHost
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

/**
 * `main` owns the app-wide pairing flag and the paired host list. `canClose` decides whether the
 * user may leave without pairing. By default `vm` comes from `viewModel()`, so the same instance
 * lasts across recompositions for the current owner.
 */
@Composable
fun PairingScreen(
    main: MainViewModel,
    canClose: Boolean,
    vm: PairingViewModel = viewModel(),
) {
    // `collectAsStateWithLifecycle` collects only while the lifecycle is at least STARTED, so the
    // screen shows the latest value once it is visible again.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val found by vm.found.collectAsStateWithLifecycle()
    // From the main state, only the host list is used here, to mark discovered PCs that are
    // already paired.
    val mainUi by main.ui.collectAsStateWithLifecycle()
    val appName = stringResource(R.string.app_name)

    // Quando o pareamento termina, sai do modo de pareamento.
    LaunchedEffect(ui.done) {
        if (ui.done) {
            vm.reset()
            main.setPairing(false)
        }
    }
    // The first PC's pairing ends as the root moves on and this screen leaves, before the effect
    // above can run: the next pairing must not start out done.
    DisposableEffect(vm) { onDispose { if (vm.ui.value.done) vm.reset() } }

    // The column scrolls so that both cards fit on short screens. The horizontal padding is
    // applied inside the scroll.
    Column(
        Modifier
            .fillMaxSize()
            .background(C.ground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp),
    ) {
        // Cabeçalho: marca à esquerda, etapa ao centro, fechar à direita.
        Row(
            Modifier
                .fillMaxWidth()
                .height(64.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Lamp()
            Spacer(Modifier.width(10.dp))
            Text(appName, style = T.bodyStrong.copy(fontSize = 16.sp))
            // This spacer and the one after the step pill share the leftover width equally, which
            // keeps the pill between the brand and the close button.
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.ob_step_pair),
                style = T.small.copy(fontWeight = T.label.fontWeight),
                modifier =
                    Modifier
                        .clip(Shapes.pill)
                        .background(C.raised)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
            )
            Spacer(Modifier.weight(1f))
            // Fechar fica invisível e desativado quando não se pode fechar.
            Box(
                Modifier.alpha(if (canClose) 1f else 0f),
                contentAlignment = Alignment.TopStart,
            ) {
                Pill(
                    stringResource(R.string.ob_close),
                    enabled = canClose,
                ) {
                    // Closing takes the same path as a finished pairing: first the view model is
                    // reset, then pairing mode ends.
                    vm.reset()
                    main.setPairing(false)
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // Both cards take weight 1 but are capped at 560 and 420 dp. When the caps bind, the
        // centered spacing keeps the pair in the middle.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // As três etapas acontecem no mesmo cartão.
            Column(
                Modifier
                    .widthIn(max = 560.dp)
                    .weight(1f)
                    .clip(Shapes.card)
                    .background(C.surface)
                    .padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Only the card's content depends on the step. The card and the error below it
                // stay in place while the user moves between steps.
                when (ui.step) {
                    PairStep.SEARCH ->
                        Search(
                            found,
                            mainUi.hosts.map { it.hostId }.toSet(),
                            vm,
                            main,
                        )
                    PairStep.MANUAL -> Manual(ui, vm)
                    PairStep.CODE -> Code(ui, vm, appName)
                }
                // Any error in the state is shown under the current step, whichever step it is.
                ui.error?.let { ErrorBox(it, appName) }
            }

            // Painel lateral: ajuda na etapa de código, instalação nas demais.
            Column(
                Modifier
                    .widthIn(max = 420.dp)
                    .weight(1f)
                    .clip(Shapes.card)
                    .background(Color(0xFF0B0B0B))
                    .padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // During the code step the panel shows numbered instructions. In the other steps
                // it shows install text.
                if (ui.step == PairStep.CODE) {
                    Text(stringResource(R.string.ob_help_title), style = T.big)
                    listOf(
                        stringResource(R.string.ob_help_1, appName),
                        stringResource(R.string.ob_help_2),
                        stringResource(R.string.ob_help_3),
                    ).forEachIndexed { i, line ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                "${i + 1}.",
                                style = T.body.copy(color = C.muted),
                                modifier = Modifier.width(24.dp),
                            )
                            Text(line, style = T.body.copy(color = C.muted))
                        }
                    }
                } else {
                    Text(stringResource(R.string.ob_install_title, appName), style = T.big)
                    Text(
                        stringResource(R.string.ob_install_text),
                        style = T.body.copy(color = C.muted),
                    )
                }
            }
        }

        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Lists the discovered hosts. A host whose id is in `paired` is picked up directly, while any
 * other host goes to `vm.choose`, and a manual address can always be typed instead.
 */
@Composable
private fun Search(
    found: List<FoundHost>,
    paired: Set<String>,
    vm: PairingViewModel,
    main: MainViewModel,
) {
    Text(stringResource(R.string.ob_step_pair), style = T.title.copy(fontSize = 24.sp))

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(8.dp)
                .alpha(blink(1200))
                .clip(Shapes.pill)
                .background(C.pvw),
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.ob_search), style = T.small.copy(color = C.faint))
    }

    // The empty message sits above the manual address pill, so the user can still go on when
    // nothing is found.
    if (found.isEmpty()) {
        Text(stringResource(R.string.ob_none), style = T.body.copy(color = C.muted))
    }

    found.forEach { h ->
        val isPaired = h.hostId in paired
        PressBox(
            onPress = {
                if (isPaired) {
                    // já pareado: vira o destino sem novo código
                    main.useDiscovered(h)
                    // This path leaves pairing mode without calling `vm.reset()`. It relies on the
                    // state of the PairingViewModel as it stands.
                    main.setPairing(false)
                } else {
                    vm.choose(h)
                }
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp),
            color = C.raised,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                MonitorIcon()
                Column(Modifier.weight(1f)) {
                    Text(h.name, style = T.bodyStrong)
                    Text(
                        "${engineName(h.engine)} · ${h.address}",
                        style = T.small.copy(color = C.faint),
                    )
                }
                Text(
                    stringResource(if (isPaired) R.string.ob_paired else R.string.ob_choose),
                    style = T.small.copy(fontWeight = T.bodyStrong.fontWeight),
                )
            }
        }
    }

    Row {
        Pill(stringResource(R.string.ob_type_address)) { vm.manual() }
    }
}

/**
 * Draws a small monitor: a 28×18 dp outlined rectangle centered in a 32 dp box, with a 12×2 dp bar
 * at the bottom edge as its stand.
 */
@Composable
private fun MonitorIcon() {
    Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(width = 28.dp, height = 18.dp)
                .border(2.dp, C.muted, RoundedCornerShape(3.dp)),
        )
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .size(width = 12.dp, height = 2.dp)
                .background(C.muted),
        )
    }
}

/**
 * A labeled single-line text field. The caller chooses the keyboard, the text style and the height
 * in dp, and may pass a FocusRequester.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboard: KeyboardType = KeyboardType.Text,
    style: TextStyle = T.body,
    height: Int = 48,
    focus: FocusRequester? = null,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = T.small.copy(color = C.muted, fontWeight = T.label.fontWeight))
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = style,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            cursorBrush = SolidColor(C.text),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(height.dp)
                    .clip(Shapes.field)
                    .background(C.ground)
                    .border(1.dp, C.control, Shapes.field)
                    .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
                    .padding(horizontal = 14.dp),
            decorationBox = { inner ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) { inner() }
            },
        )
    }
}

/**
 * Manual entry: the address and port fields write through `vm.address` and `vm.port`. Continue is
 * enabled only when no request is in progress and the address has non-blank text; the port is not
 * checked here.
 */
@Composable
private fun Manual(
    ui: PairUi,
    vm: PairingViewModel,
) {
    Text(stringResource(R.string.ob_type_address), style = T.title.copy(fontSize = 24.sp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Field(
            ui.address,
            { vm.address(it) },
            stringResource(R.string.ob_address),
            Modifier.weight(1f),
            keyboard = KeyboardType.Uri,
        )
        Field(
            ui.port,
            { vm.port(it) },
            stringResource(R.string.ob_port),
            Modifier.width(112.dp),
            keyboard = KeyboardType.Number,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Pill(
            stringResource(R.string.ob_continue),
            primary = true,
            onClick = { vm.checkManual() },
            enabled = !ui.busy && ui.address.isNotBlank(),
        )
        Pill(stringResource(R.string.ob_back)) { vm.back() }
    }
}

@Composable
private fun Code(
    ui: PairUi,
    vm: PairingViewModel,
    appName: String,
) {
    // `remember` keeps one FocusRequester for as long as the code step stays in composition, so
    // the field and the effect use the same instance.
    val focus = remember { FocusRequester() }
    // Pede foco ao abrir a etapa; falhas são ignoradas.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Text(
        stringResource(R.string.ob_code_title, ui.target?.name ?: ""),
        style = T.title.copy(fontSize = 24.sp),
    )
    Text(stringResource(R.string.ob_code_text, appName), style = T.body.copy(color = C.muted))
    Field(
        value = ui.code,
        onChange = { vm.code(it) },
        label = stringResource(R.string.ob_code),
        keyboard = KeyboardType.NumberPassword,
        style =
            T.title.copy(
                fontSize = 36.sp,
                textAlign = TextAlign.Center,
                letterSpacing = 10.sp,
            ),
        height = 72,
        focus = focus,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Pill(
            stringResource(R.string.ob_pair),
            primary = true,
            onClick = { vm.pair() },
            enabled = !ui.busy && ui.code.length == 6,
        )
        Pill(stringResource(R.string.ob_back)) { vm.back() }
    }
}

/**
 * Maps each PairError to a headline and an optional body and shows them on a red-tinted panel. The
 * unreachable body includes the app name.
 */
@Composable
private fun ErrorBox(
    e: PairError,
    appName: String,
) {
    val (head, body) =
        when (e) {
            PairError.CODE ->
                stringResource(R.string.ob_err_code) to stringResource(R.string.ob_err_code_text)
            PairError.EXPIRED ->
                stringResource(R.string.ob_err_expired) to stringResource(R.string.ob_err_expired_text)
            PairError.UNREACHABLE ->
                stringResource(R.string.ob_err_unreachable) to
                    stringResource(R.string.ob_err_unreachable_text, appName)
            PairError.ADDRESS ->
                stringResource(R.string.ob_err_address) to null
        }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(Shapes.btn)
            .background(C.negativeBg)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text(head, style = T.bodyStrong.copy(color = C.negativeInk))
        // The body gets 4 dp of top padding only when it exists, so a panel with just a headline
        // has no extra gap.
        if (body != null) {
            Text(body, style = T.small.copy(color = C.muted), modifier = Modifier.padding(top = 4.dp))
        }
    }
}

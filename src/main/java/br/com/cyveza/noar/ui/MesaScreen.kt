/*
 * Draws the mixer's main control screen and picks one of three layouts from the live capability
 * flags. It shows a blocked panel when the program can't be observed. With thumbnails, it shows
 * preview and program monitors above program and preview key rows. Otherwise it shows a program
 * name card over a wrapping grid of cut keys. Scene lists and quick channels come from Reconciler,
 * computed from live.config and live.state on each recomposition, and every press plays a haptic
 * click before calling MainViewModel. Thumbnail frames are pairs of a bitmap and an
 * elapsedRealtime stamp, which drive the freshness and frozen-time labels.
 */
package br.com.cyveza.noar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.cyveza.noar.protocol.Reconciler
import br.com.cyveza.noar.ui.theme.LocalDims
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.net.ConnState
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T
import br.com.cyveza.noar.ui.theme.LocalDims
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import br.com.cyveza.noar.protocol.Scene
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.text.style.TextAlign
import br.com.cyveza.noar.ui.theme.Dims
import androidx.compose.runtime.remember
import kotlin.math.ceil
import androidx.compose.runtime.State
import br.com.cyveza.noar.protocol.AudioChannel
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.protocol.FaderCurve

// Lays out the mesa screen: the program card or the monitor and bus rows,
// plus the quick audio controls, depending on what the live state can show.
@Composable
fun MesaScreen(state: UiState, live: Live, model: MainViewModel) {
  val dims = LocalDims.current
  // Meter levels are collected once here and passed down as a State object; its value is read only
  // inside LevelText and Meter.
  val meters = model.meters.collectAsStateWithLifecycle()
  // One scene list feeds whichever bus layout is chosen below, so both rows in the thumbnail
  // layout show the same keys in the same order.
  val scenes = Reconciler.mesaScenes(live.config, live.state)
  PhysicalLtr {
    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.spacedBy(dims.gap),
    ) {
      // The order of the cases matters: programObservable is tested first, so a device without it
      // gets the blocked panel even if it reports thumbnails.
      when {
        !live.caps.programObservable ->
          Blocked(model = model, mod = Modifier.weight(1f))
        live.caps.thumbnails -> {
          // The monitors take their natural height, and the column below splits the remaining
          // height equally between the program row and the preview row.
          FullMonitors(state, live, model)
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
          ) {
            BusRow(
              isPgm = true,
              scenes = scenes,
              s = state,
              live = live,
              model = model,
              modifier = Modifier.weight(1f),
            )
            BusRow(
              isPgm = false,
              scenes = scenes,
              s = state,
              live = live,
              model = model,
              modifier = Modifier.weight(1f),
            )
          }
        }
        else -> {
          ProgramCard(live)
          // SimpleBus takes all the weight left after the fixed 132dp program card.
          SimpleBus(scenes, state, live, model, Modifier.weight(1f))
        }
      }
      // QuickAudio sits outside the when, so it follows every layout; it emits nothing when there
      // are no quick channels.
      QuickAudio(live, model, meters)
    }
  }
}

// Monitores de preview e programa, com os controles de take, cut e estúdio entre eles.
@Composable
private fun FullMonitors(state: UiState, live: Live, model: MainViewModel) {
    val dims = LocalDims.current; val haptics = LocalHaptics.current
    // Thumbnails are looked up by scene key, using the key of the current preview or program
    // scene.
    val thumbs by model.thumbs.collectAsStateWithLifecycle()
    // Sem barramento Preview, o monitor PVW mostra um aviso de "Studio Mode" desligado.
    val prevAware = live.caps.previewBus
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dims.gap),
        verticalAlignment = Alignment.Top
    ) {
        // Without a preview bus, this monitor gets a faint label, no scene name and a null tally.
        // A null tally also hides the image and freshness text inside Monitor and gives it a
        // dashed frame, so the overlay sits on an empty frame.
        Monitor(
            modifier = Modifier.weight(1f),
            bus = stringResource(R.string.bus_pvw),
            busColor = if (prevAware) C.pvw else C.faint,
            scene = if (prevAware) live.state.preview?.name else null,
            tally = if (prevAware) C.pvw else null,
            image = live.state.preview?.let { thumbs[it.key] },
            fps = live.config.captureFps,
            frozen = state.conn !is ConnState.Connected,
        ) {
            // With a preview bus the overlay lambda emits nothing, so the thumbnail shows
            // unobstructed.
            if (!prevAware)
                Column(
                    Modifier.fillMaxSize().background(C.surface).padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
                ) {
                    Column {
                        Text(stringResource(R.string.screen_studio_off), style = T.big)
                        Text(
                            stringResource(R.string.screen_studio_off_text),
                            modifier = Modifier.widthIn(max = 340.dp),
                            style = T.body.copy(color = C.muted)
                        )
                    }
                    // The enable button is offered only where the engine has a studio toggle, and
                    // it is still disabled while the state isn't operable.
                    if (live.caps.studioModeToggle)
                        Pill(
                            stringResource(R.string.screen_enable_studio),
                            primary = true, enabled = state.operable,
                            onClick = { haptics.click(); model.setStudioMode(true) }
                        )
                }
        }
        // The 30dp top padding matches the monitor header: 22dp label row plus 8dp spacing, so the
        // buttons line up with the top of the monitor frames.
        Column(
            Modifier.width(152.dp).padding(top = 30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Take e Cut só valem com barramento Preview e controle liberado.
            val canTake = prevAware && state.operable
            val transition = live.state.transition
            // Take calls model.take(false) and Cut below calls model.take(true); both depend on
            // canTake. At the fixed 152dp width, this ratio makes the Take button 140dp tall.
            PressBox(
                Modifier.fillMaxWidth().aspectRatio(1.0857143f),
                enabled = canTake, onPress = { haptics.click(); model.take(false) },
                shape = Shapes.card,
                color = if (canTake) C.text else C.surface
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        stringResource(R.string.take),
                        style = T.title.copy(
                            color = if (canTake) Color.Black else C.dim,
                            fontSize = 22.sp
                        )
                    )
                    // The "transitioning" text wins over the name-and-duration line. That line
                    // needs both a known transition and the transitionInfo capability, and
                    // otherwise the second line is dropped.
                    val transitionText = when {
                        live.state.transitioning -> stringResource(R.string.transitioning)
                        transition != null && live.caps.transitionInfo ->
                            stringResource(R.string.transition_meta, transition.name, transition.durationMs)
                        else -> null
                    }
                    if (transitionText != null)
                        Text(
                            transitionText,
                            style = T.tiny.copy(
                                color = if (canTake) Color(0xFF444444) else C.dim,
                                fontWeight = T.label.fontWeight
                            )
                        )
                }
            }
            PressBox(
                Modifier.fillMaxWidth().height(72.dp), enabled = canTake,
                onPress = { haptics.click(); model.take(true) }, shape = Shapes.card,
                color = if (canTake) C.raised else C.surface
            ) {
                Text(
                    stringResource(R.string.cut), style = T.big.copy(
                        color = if (canTake) C.text else C.dim
                    )
                )
            }
            // Só engines com modo Estúdio explícito oferecem a chave Estúdio.
            if (live.caps.studioModeToggle)
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(Shapes.card).background(C.surface)
                        .padding(start = 14.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val studio = stringResource(R.string.studio)
                    Text(
                        studio,
                        style = T.small.copy(color = C.muted), modifier = Modifier.weight(1f)
                            .padding(end = 6.dp)
                    )
                    // The new value is the negation of live.state.studioMode read when the switch
                    // is tapped.
                    Switch(live.state.studioMode, onToggle = {
                        haptics.click(); model.setStudioMode(!live.state.studioMode)
                    }, enabled = state.operable, label = studio)
                }
        }
        // The program monitor always has a tally and an empty overlay, so its image and freshness
        // text appear whenever a thumbnail exists for the program scene's key.
        Monitor(
            modifier = Modifier.weight(1f),
            bus = stringResource(R.string.bus_pgm),
            busColor = C.pgmLabel,
            scene = live.state.program?.name,
            tally = C.pgm,
            image = live.state.program?.let { thumbs[it.key] },
            fps = live.config.captureFps,
            frozen = state.conn !is ConnState.Connected,
        ) {}
    }
}

/**
 * Value holder for one mixer column: an id, two labels, an optional scene and slot, an optional
 * frame shaped like Monitor's image pair, and two flags. As a data class, it compares by all of
 * these fields.
 */
data class MixColumn(
    val id: String,
    val label: String,
    val shortLabel: String,
    val scene: String? = null,
    val slot: Int? = null,
    val frame: Pair<ImageBitmap, Long>?,
    val aComCor: Boolean,
    val frozen: Boolean,
)


/**
 * Draws a 22dp header and a 16:9 frame. The header holds the bus label, an ellipsized scene name
 * and, when both an image and a tally exist, a status line. The status line shows the last frame
 * time when frozen, or the fps and frame age when live.
 */
@Composable
private fun Monitor(
    modifier: Modifier,
    bus: String,
    busColor: Color,
    scene: String?,
    tally: Color?,
    image: Pair<ImageBitmap, Long>?,
    fps: Int,
    frozen: Boolean,
    overlay: @Composable () -> Unit,
) {
    /**
     * agora is subtracted from the frame stamp to get the age shown in the live branch.
     */
    val agora = rememberNow()
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(22.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(text = bus, style = T.bodyStrong.copy(color = busColor))
            if (scene != null) {
                // Weight without fill lets a long name ellipsize while a short one leaves room for
                // the spacer that pushes the status to the right.
                Text(
                    text = scene,
                    modifier = Modifier.weight(1f, fill = false),
                    style = T.body.copy(color = C.muted),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.weight(1f))
            when {
                image != null && tally != null && frozen -> {
                    // Converts the frame's elapsedRealtime stamp to wall-clock time by subtracting
                    // its age from the current time. For example, with wall time 12:00:10,
                    // elapsedRealtime 50000 and a stamp of 45000, the age is 5000 ms and 12:00:05
                    // is shown. Without nanos, LocalTime.toString prints HH:mm:ss, or HH:mm when
                    // the seconds are zero.
                    val momento = Instant.ofEpochMilli(
                        System.currentTimeMillis() - (SystemClock.elapsedRealtime() - image.second),
                    ).atZone(ZoneId.systemDefault()).toLocalTime().withNano(0)
                    Text(
                        text = stringResource(R.string.fresh_last, momento.toString()),
                        style = T.tiny.copy(color = C.warning),
                        maxLines = 1,
                    )
                }
                image != null && tally != null -> {
                    // The age is clamped at zero, integer-divided by 100 into tenths, then divided
                    // by 10 to get seconds. For example, 1270 ms becomes 12 and then 1.2, and a
                    // negative age shows 0.0.
                    val atrasoDecimos = (((agora - image.second).coerceAtLeast(0L)) / 100L / 10f)
                    val config = LocalConfiguration.current
                    // The formatter uses the first configuration locale, so the decimal separator
                    // follows the device (1,2 under Portuguese), and it always prints exactly one
                    // fraction digit.
                    val fmt = NumberFormat.getNumberInstance(config.locales[0]).apply {
                        minimumFractionDigits = 1
                        maximumFractionDigits = 1
                    }
                    Text(
                        text = stringResource(R.string.fresh, fps, fmt.format(atrasoDecimos)),
                        style = T.tiny.copy(color = C.faint),
                        maxLines = 1,
                    )
                }
            }
        }
        // A monitor with no tally gets a dashed control-coloured border; one with a tally gets a
        // solid 4dp border in that colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(12.dp))
                .background(C.surface)
                .then(
                    if (tally == null) {
                        Modifier.dashedBorder(C.control, 12.dp)
                    } else {
                        // a borda do próprio monitor acende com a cor do tally
                        Modifier.border(4.dp, tally, RoundedCornerShape(12.dp))
                    },
                ),
        ) {
            // The image is drawn only when a tally exists, so the preview monitor without a
            // preview bus hides any thumbnail it has.
            if (image != null && tally != null) {
                // padding(4dp): folga para a borda do monitor. Crop: preencher, aparar o que sobra.
                Image(
                    bitmap = image.first,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(4.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            // overlay: por cima da imagem, não no lugar dela
            overlay()
            // a tela parou: o quadro segue, com um selo
            if (frozen && image != null) {
                // The frozen badge is anchored bottom-left over the frame on a 72% black pill.
                Text(
                    text = stringResource(R.string.screen_frozen),
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(12.dp)
                        .clip(Shapes.pill)
                        .background(Color.Black.copy(alpha = 0.72f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    style = T.tiny.copy(color = C.warning),
                )
            }
        }
    }
}

@Composable
private fun Handle() {
    // A 36x4dp pill-shaped bar. Because alpha comes before background in the chain, the control
    // colour is drawn at half opacity.
    Box(
        modifier = Modifier
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .size(width = 36.dp, height = 4.dp)
            .clip(Shapes.pill)
            .alpha(0.5f)
            .background(C.control),
    )
}

/** Borda tracejada arredondada desenhada por cima do conteúdo. */
fun Modifier.dashedBorder(color: Color, radius: Dp, width: Dp = 2.dp): Modifier =
    this.drawWithContent {
        // The content is drawn first so the dashes sit on top of it.
        drawContent()
        val stroke = width.toPx()
        // The rect is inset by half the stroke so the whole stroke stays inside the bounds. For
        // example, a 2dp stroke at density 2 is 4px wide, inset 2px, with the rect 4px smaller
        // each way. The dash pattern is 10px on and 8px off, in pixels, so it doesn't scale with
        // density.
        val inset = stroke / 2f
        drawRoundRect(
            color = color,
            topLeft = Offset(inset, inset),
            size = Size(size.width - stroke, size.height - stroke),
            cornerRadius = CornerRadius(radius.toPx()),
            style = Stroke(
                width = stroke,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
            ),
        )
    }

// ─── Fileira de emissão (PGM / PVW) ─────────────────────────────

@Composable
private fun BusRow(
    isPgm: Boolean,
    scenes: List<Scene>,
    s: UiState,
    live: Live,
    model: MainViewModel,
    modifier: Modifier,
) {
    val haptics = LocalHaptics.current
    val dims = LocalDims.current
    // Habilitado quando operável e, fora do PGM, só se houver barramento de preview.
    val enabled = s.operable && (isPgm || live.caps.previewBus)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top, // o rótulo fica ao lado da 1ª linha, não no meio
    ) {
        // Rótulo do barramento: nome + pista
        Column(
            modifier = Modifier
                .width(120.dp)
                .fillMaxHeight()
                .padding(start = 4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // The label colour is program red for PGM, preview colour when a preview bus exists,
            // and faint otherwise; the hint text below follows the same three cases.
            Text(
                stringResource(if (isPgm) R.string.bus_pgm else R.string.bus_pvw),
                style = T.big.copy(
                    color = when {
                        isPgm -> C.pgmLabel
                        live.caps.previewBus -> C.pvw
                        else -> C.faint
                    },
                ),
            )
            Text(
                stringResource(
                    if (isPgm) R.string.bus_pgm_hint
                    else if (live.caps.previewBus) R.string.bus_pvw_hint
                    else R.string.bus_no_studio
                ),
                style = T.tiny.copy(color = C.faint),
            )
        }

        // Parede de monitores: ocupa o restante da fileira.
        BoxWithConstraints(
            modifier = Modifier.weight(1f).fillMaxHeight(),
        ) {
            // busRowContent reads maxWidth from this BoxWithConstraints scope to size its tiles.
            busRowContent(dims, scenes, isPgm, live, s, enabled, haptics, model)
        }
    }
}

/**
 * Lays out one bus's scene keys in a horizontally scrolling row with equal tile widths. A press
 * cuts to the scene on the program row and previews it on the preview row.
 */
@Composable
private fun BoxWithConstraintsScope.busRowContent(
    dims: Dims,
    list: List<Scene>,
    program: Boolean,
    live: Live,
    state: UiState,
    enabled: Boolean,
    haptics: Haptics,
    vm: MainViewModel,
) {
    val gap = 10.dp
    val scrollState = rememberScrollState()
    val minTile = if (dims.compact) 116.dp else 132.dp
    // Share the available width among the tiles, but never shrink a tile below its minimum (the row scrolls instead).
    val computed = (maxWidth - gap * (list.size - 1).coerceAtLeast(0)) / list.size.coerceAtLeast(1)
    val tileWidth = if (computed < minTile) minTile else computed
    Row(
        Modifier
            .fillMaxSize()
            .horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        // On the preview row a key lights only when a preview bus exists and the current preview
        // matches the scene's ref.
        list.forEach { s ->
            val lit = if (program) live.state.program?.matches(s.ref) == true
            else live.caps.previewBus && live.state.preview?.matches(s.ref) == true
            SceneKey(
                name = s.ref.name,
                lit = lit,
                pending = (if (program) state.pendingProgram else state.pendingPreview) == s.ref.key,
                program = program,
                enabled = enabled,
                modifier = Modifier.width(tileWidth).fillMaxHeight(),
            ) {
                haptics.click()
                if (program) vm.cut(s.ref) else vm.preview(s.ref)
            }
        }
    }
}

/** A single scene key: block-coloured in the bus colour when lit, outlined while a selection is pending. */
@Composable
private fun SceneKey(
    name: String,
    lit: Boolean,
    pending: Boolean,
    program: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    big: Boolean = false,
    onPress: () -> Unit,
) {
    // Disabled beats lit, and lit beats pending, so a disabled key never shows its bus colour.
    val bg = when {
        !enabled -> Color(0xFF0A0A0A)
        lit -> if (program) C.pgm else C.pvw
        pending -> C.raised
        else -> C.surface
    }
    val fg = when {
        !enabled -> C.dim
        // Lit preview keys use the dedicated preview ink; every other enabled state uses the
        // normal text colour.
        lit && !program -> C.pvwInk
        else -> C.text
    }
    val base = if (big) T.big else T.bodyStrong
    PressBox(modifier, enabled, name, color = bg, onPress = onPress) {
        // With softWrap off, a name breaks only at explicit newlines, and maxLines 3 with the
        // ellipsis bounds those.
        Text(
            name,
            style = base.copy(color = fg, textAlign = TextAlign.Center, lineHeight = 18.sp),
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 3,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        )
        // A pending selection that is not lit yet gets a crisp outline in the bus colour.
        if (pending && !lit) {
            val s = if (program) C.pgm else C.pvw
            Box(Modifier.matchParentSize().border(2.dp, s, Shapes.btn))
        }
    }
}

// Program card: the bus program label, the dual-output badge or note, and the current program name.
@Composable
private fun ProgramCard(live: Live) {
    // Shows a header with the PGM label, a dual-output badge when supported and a note on the
    // right, above a 132dp card bordered in program red. The card holds the program name, or an
    // empty string when there is no program.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth().height(22.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(stringResource(R.string.bus_pgm), style = T.bodyStrong.copy(color = C.pgmLabel))
            if (live.caps.dualOutput) {
                Text(
                    stringResource(R.string.dual),
                    Modifier.clip(Shapes.pill).background(C.raised)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    style = T.label.copy(color = C.muted),
                )
            }
            Spacer(Modifier.weight(1f))
            // The right-hand note explains dual output when that capability exists, and otherwise
            // says thumbnails are unavailable.
            Text(
                stringResource(if (live.caps.dualOutput) R.string.dual_note else R.string.screen_no_thumbs),
                style = T.tiny.copy(color = C.faint),
            )
        }
        val shape = RoundedCornerShape(12.dp)
        Box(
            Modifier.fillMaxWidth().height(132.dp)
                .clip(shape).background(C.surface).border(4.dp, C.pgm, shape)
                .padding(horizontal = 32.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                live.state.program?.name.orEmpty(),
                style = T.title.copy(fontSize = 40.sp, lineHeight = 46.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Shows the program bus as a grid of big cut keys filling the remaining height, beside a fixed
 * 120dp label column.
 */
@Composable
private fun SimpleBus(
    scenes: List<Scene>,
    ui: UiState,
    live: Live,
    vm: MainViewModel,
    modifier: Modifier,
) {
    val haptics = LocalHaptics.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier.width(120.dp).fillMaxHeight().padding(start = 4.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(stringResource(R.string.bus_pgm), style = T.big.copy(color = C.pgmLabel))
            Text(stringResource(R.string.bus_pgm_hint), style = T.tiny.copy(color = C.faint))
        }
        // Até 4 cenas numa linha só; acima disso, metade por linha, entre 1 e 6 teclas por linha.
        val perRow = (if (scenes.size > 4) ceil(scenes.size / 2.0).toInt() else scenes.size).coerceIn(1, 6)
        val rows = scenes.chunked(perRow)
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            for (row in rows) {
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    for (scene in row) {
                        val program = live.state.program
                        // Arguments are positional: program is true, enabled follows ui.operable,
                        // and big is true so names use the larger style.
                        SceneKey(
                            scene.ref.name,
                            program != null && program.matches(scene.ref),
                            ui.pendingProgram == scene.ref.key,
                            true,
                            ui.operable,
                            Modifier.weight(1f).fillMaxHeight(),
                            true,
                            remember(haptics, vm, scene) {
                                { simpleBusClick(haptics, vm, scene) }
                            },
                        )
                    }
                    // Completa a última linha para as teclas manterem a mesma largura.
                    repeat(perRow - row.size) {
                        // For example, with 3 per row and a last row of 2, one spacer is added so
                        // the last two keys keep the width of the keys above.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

// Click on a scene in the bus: haptic feedback, then cut to that scene.
private fun simpleBusClick(haptics: Haptics, model: MainViewModel, scene: Scene) { haptics.click(); model.cut(scene.ref) }

@Composable
private fun Blocked(model: MainViewModel, mod: Modifier) {
    val haptics = LocalHaptics.current
    Row(mod
        .fillMaxWidth().clip(Shapes.card).background(C.surface).dashedBorder(C.control, 20.dp).padding(40.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically) {
        Lamp(Modifier.size(72.dp), 0.5f)
        Column(Modifier.weight(1f, false).widthIn(max = 640.dp)) {
            Text(stringResource(R.string.block_title), style = T.title)
            Spacer(Modifier.height(6.dp))
            // The block message is formatted with the app name string.
            Text(stringResource(R.string.block_text, stringResource(R.string.app_name)), style = T.body.copy(color = C.muted))
        }
        // Secundária: é uma saída de segurança, não a ação principal da tela.
        Pill(stringResource(R.string.block_action), primary = false, onClick = remember(haptics, model) { { haptics.click(); model.setStudioMode(false) } })
    }
}

// Quick audio row: a title column and up to three mic strips; empty slots are filled with spacers.
@Composable
private fun QuickAudio(live: Live, model: MainViewModel, levels: State<Map<String, MeterLevel>>) {
    val d = LocalDims.current
    val haptics = LocalHaptics.current
    // The quick channels come from Reconciler. When it returns none, the function returns before
    // emitting anything, so the screen has no audio row at all.
    val mics = Reconciler.quickChannels(live.config, live.state)
    if (mics.isEmpty()) return
  Row(
        Modifier.fillMaxWidth().height(if (d.compact) 56.dp else 64.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.width(120.dp).fillMaxHeight().padding(start = 4.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.audio), style = T.bodyStrong)
            Text(
                stringResource(R.string.audio_quick),
                style = T.tiny.copy(color = C.faint),
            )
        }
        // There are always three equal-weight slots, so a fourth channel or later is not shown.
        // For example, with two channels the third slot is an empty spacer.
        repeat(3) { i ->
            val ch = mics.getOrNull(i)
            if (ch == null) {
                Spacer(Modifier.weight(1f))
            } else {
                val onClick: () -> Unit = remember(haptics, model, ch) {
                    { haptics.click(); model.toggleMute(ch.ref, ch.muted) }
                }
                QuickMic(ch, live, levels, Modifier.weight(1f).fillMaxHeight(), onClick)
            }
        }
    }
}

// Lays out one channel's mute strip: name, level or dB readout, optional meter and mute pill.
@Composable
private fun QuickMic(
  channel: AudioChannel,
  live: Live,
  levels: State<Map<String, MeterLevel>>,
  modifier: Modifier,
  onMute: () -> Unit
) {
  // Draws one channel strip with a muted-tinted background, the channel name with a level readout,
  // an optional meter bar, and a mute pill whose label and accessibility description switch with
  // the muted flag.
  Row(
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
    modifier = modifier.clip(Shapes.btn).background(if (channel.muted) C.negativeBg
    else C.surface).padding(start = 16.dp, end = 8.dp)
  ) {
    Column(
      modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        Text(
          channel.ref.name, Modifier.weight(1f),
          style = T.body.copy(color = if (channel.muted) C.negativeInk else C.text, fontSize = 14.sp, fontWeight = T.label.fontWeight),
          softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // Live level when the device reports meters, otherwise the fader position in dB.
        if (live.caps.meters) LevelText(
          levels,
          channel.ref.key
        ) else Text(
          dbText(FaderCurve.dbOf(channel.position, live.caps.faderScale)),
          style = T.tiny.copy(color = C.faint)
        )
      }
      // The meter bar appears only when the device reports meters; otherwise the strip shows just
      // the name, the dB readout and the pill.
      if (live.caps.meters) Meter(
        Modifier.fillMaxWidth().height(6.dp)
          .clip(RoundedCornerShape(3.dp)), false, levels, channel.ref.key, null, channel.muted
      )
    }
    Pill(
      stringResource(if (channel.muted) R.string.muted else R.string.mute),
      onClick = onMute,
      modifier = Modifier.widthIn(min = 88.dp),
      color = if (channel.muted) C.pgm else C.raised,
      style = T.small.copy(fontWeight = T.bodyStrong.fontWeight),
      desc = stringResource(if (channel.muted) R.string.unmute_desc else R.string.mute_desc, channel.ref.name)
    )
  }
}

// Level readout for one audio meter: loudest RMS channel in dB, or "no signal" near silence.
@Composable
private fun LevelText(state: State<Map<String, MeterLevel>>, id: String) {
    // The level state is read here, so a missing id or an empty rms list becomes 0. The loudest
    // rms entry is used: for [0.1, 0.3], the readout is computed from 0.3.
    val v = state.value[id]?.rms?.maxOrNull() ?: 0f
    // Any value at or below 0.0005 shows the no-signal text instead of a dB number.
    val text = if (v > 0.0005f) dbText(amplitudeDb(v)) else stringResource(R.string.audio_no_signal)
    Text(text, maxLines = 1, style = T.tiny.copy(color = C.faint))
}

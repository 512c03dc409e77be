package br.com.cyveza.noar.ui

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.R
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId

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
    val agora = rememberNow()
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(22.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(text = bus, style = T.bodyStrong.copy(color = busColor))
            if (scene != null) {
                Text(
                    text = scene,
                    modifier = Modifier.weight(1f, fill = false),
                    style = T.body.copy(color = C.muted),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The scene uses fill = false, so it only takes the width it needs. This spacer pushes
            // the freshness text to the right edge, and a long scene shrinks with an ellipsis.
            Spacer(Modifier.weight(1f))
            when {
                // The frozen case has to come first, because a frozen frame also satisfies the
                // next branch. With no image or no tally, the row shows no freshness text.
                image != null && tally != null && frozen -> {
                    // A frozen frame shows the wall-clock time it was captured. The frame's age is
                    // measured on the elapsedRealtime clock, then subtracted from the current
                    // wall-clock time. For example, a frame 3000 ms old reads as three seconds
                    // ago. Nanoseconds are dropped so the text ends in seconds.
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
                    // Integer division truncates to whole tenths before the float divide. For
                    // example, 1234 ms becomes 12, then 1.2. The age is clamped so a frame stamped
                    // after agora shows 0.0, not a negative delay.
                    val atrasoDecimos = (((agora - image.second).coerceAtLeast(0L)) / 100L / 10f)
                    val localidade = LocalConfiguration.current
                    // Fixed at one fraction digit so 1000 ms prints "1.0", not "1", with the
                    // decimal separator of the device's first locale.
                    val fmt = NumberFormat.getNumberInstance(localidade.locales[0]).apply {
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
            // Without a tally the monitor stays empty with a dashed border, even when a frame
            // exists.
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
                // Drawn after the overlay, so the badge stays on top of it.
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
    // Alpha is applied before the background, so the fill is drawn at half opacity.
    Box(
        modifier = Modifier
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .size(width = 36.dp, height = 4.dp)
            .clip(Shapes.pill)
            .alpha(0.5f)
            .background(C.control),
    )
}

/*
 * Creates an Equalizer on audio session 0 when the screen enters composition, enables it, and
 * releases it when the screen leaves. Each band gets a label with its centre frequency and gain
 * and a slider bounded by the device's band level range. Moving a slider updates that band's
 * remembered level and writes it to the equalizer straight away.
 */
package com.example.mycompose.ammusic

import android.media.audiofx.Equalizer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** One slider per band of the equalizer on the output mix (session 0), which the player feeds. */
@Composable
fun EqualizerScreen(onBack: () -> Unit) {
    // remember keeps a single Equalizer across recompositions, and the DisposableEffect releases
    // that same instance on disposal.
    val equalizer = remember { Equalizer(0, 0).apply { enabled = true } }
    DisposableEffect(equalizer) { onDispose { equalizer.release() } }
    // bandLevelRange is a two-element ShortArray in millibels, destructured into its min and max.
    val (minLevel, maxLevel) = equalizer.bandLevelRange
    Column(
        Modifier.fillMaxSize().background(Color(0xFF121212)).windowInsetsPadding(WindowInsets.systemBars).padding(24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(IcLineHeavy.arrowLeft, contentDescription = "Back", tint = Color.White) }
            Text("均衡器", color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
        for (band in 0 until equalizer.numberOfBands) {
            val bandId = band.toShort()
            // Each band's starting level is read once; calling remember inside the loop relies on
            // the number of bands staying the same between compositions.
            var level by remember { mutableFloatStateOf(equalizer.getBandLevel(bandId).toFloat()) }
            // getCenterFreq is in milliHertz, so dividing by 1000 gives whole Hz; the level is in
            // millibels, so 1500 shows as 15.0 dB.
            Text(
                "${equalizer.getCenterFreq(bandId) / 1000} Hz  ${"%.1f".format(level / 100)} dB",
                color = Color.White,
                modifier = Modifier.padding(top = 16.dp)
            )
            // toInt truncates the slider's float to whole millibels before the Short conversion.
            Slider(
                value = level,
                onValueChange = {
                    level = it
                    equalizer.setBandLevel(bandId, it.toInt().toShort())
                },
                valueRange = minLevel.toFloat()..maxLevel.toFloat(),
                modifier = Modifier.semantics { contentDescription = "band $band" }
            )
        }
    }
}

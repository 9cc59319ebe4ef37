/*
 * Small player widgets. The first draws a cover with a placeholder, and the others pick an icon
 * from the repeat mode, the play state or the MV loading flag. Each one only reads its arguments
 * and holds no state, so the caller decides when it changes.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.OndemandVideo
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import coil.compose.AsyncImage

/** The cover, or a music note on grey when there is none. */
@Composable
fun AlbumArtImage(
    coverUrl: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    // The dark grey background shows behind the placeholder and also while an image is loading or
    // where it is transparent.
    Box(modifier.background(Color.DarkGray), contentAlignment = Alignment.Center) {
        if (coverUrl == null) {
            Icon(Icons.Rounded.MusicNote, contentDescription, Modifier.size(48.dp), Color.LightGray)
        } else {
            // matchParentSize fills the size that the caller's modifier gives the box, without
            // letting the image change that size.
            AsyncImage(model = coverUrl, contentDescription = contentDescription, modifier = Modifier.matchParentSize(), contentScale = contentScale)
        }
    }
}

/** Off and all show the plain repeat icon, one shows repeat-one. */
@Composable
fun RenderRepeatIcon(tint: Color, state: Int) {
    // The description carries the raw mode number; for example, REPEAT_MODE_ALL gives "Repeat 2".
    Icon(
        if (state == Player.REPEAT_MODE_ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
        contentDescription = "Repeat $state",
        tint = tint
    )
}

@Composable
fun RenderPlayPauseIcon(tint: Color, isPlaying: Boolean) {
    // Shows the action a tap would take: Pause while playing, Play otherwise.
    Icon(
        if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
        contentDescription = if (isPlaying) "Pause" else "Play",
        modifier = Modifier.size(40.dp),
        tint = tint
    )
}

@Composable
fun SongItemMvIcon(isMvLoading: Boolean) {
    // An 18 dp spinner with a thin stroke takes the icon's place while the loading flag is true.
    if (isMvLoading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    else Icon(Icons.Rounded.OndemandVideo, contentDescription = "MV")
}

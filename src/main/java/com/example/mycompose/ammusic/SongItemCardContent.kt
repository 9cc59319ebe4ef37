/*
 * Draws one song row: a cover image with a status overlay, the title and singer, an optional MV
 * button and a play/pause icon. The caller supplies the song and every state flag through the
 * constructor, and calling the instance lays out the row from them. The only interaction is the MV
 * button, which hands the click to onMvClick.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.PauseCircle
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * The flags are independent, so overlapping combinations are possible. The checks below decide
 * which overlay wins.
 */
class SongItemCardContent(
    private val item: SongItem,
    private val onMvClick: () -> Unit,
    private val isCurrentAndPlaying: Boolean,
    private val isLoading: Boolean,
    private val isMvLoading: Boolean,
    private val isActive: Boolean,
) {
    @Composable
    operator fun invoke() {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.Center) {
                AsyncImage(
                    model = item.cover,
                    contentDescription = null,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(14.dp)),
                    contentScale = ContentScale.Crop,
                )

                // The spinner shows only while a load is running that is not the MV load. With
                // isLoading and isMvLoading both true, the cover shows no spinner.
                if (isLoading && !isMvLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp,
                    )
                }
                // Hiding the equalizer icon while loading stops it from stacking on the spinner.
                // With isCurrentAndPlaying, isLoading and isMvLoading all true, the cover shows
                // neither overlay.
                if (isCurrentAndPlaying && !isLoading) {
                    Icon(
                        Icons.Rounded.GraphicEq,
                        null,
                        Modifier.size(20.dp),
                        MaterialTheme.colorScheme.primary
                    )
                }
            }
            // weight(1f) gives the text column whatever width the cover and icons leave, so a long
            // title is cut with an ellipsis.
            Column(modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp)) {
                // The title colour follows isActive alone, not whether the song is playing.
                Text(
                    item.song,
                    color = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                // The singer line has no maxLines, so a long name can wrap onto more lines.
                Text(
                    item.singer,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The MV button is only shown when the song has a video id
            if (!item.vid.isNullOrEmpty()) {
                // The spacer below sits inside the same check, so the gap disappears along with
                // the button.
                IconButton(
                    onClick = onMvClick,
                    modifier = Modifier.size(32.dp)
                ) {
                    SongItemMvIcon(isMvLoading)
                }
                Spacer(Modifier.width(8.dp))
            }

            // The icon has no click handler here. It switches to pause when isCurrentAndPlaying
            // and is otherwise drawn in the primary colour at 0.6 alpha.
            Icon(
                if (isCurrentAndPlaying) Icons.Rounded.PauseCircle else Icons.Rounded.PlayCircle,
                null,
                Modifier.size(32.dp),
                if (isCurrentAndPlaying) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primary.copy(
                    0.6f
                )
            )
        }
    }
}

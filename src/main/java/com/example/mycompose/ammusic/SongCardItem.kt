/*
 * Draws one song as a rounded, translucent card that calls onClick when tapped anywhere. The song
 * content fills the row. In list mode a trailing heart button calls onToggleFavorite.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One song row: the card content, and in lists (`isList`) a heart that toggles the favourite.
 * `isActive` marks the current song, `isLoading` the song whose link is being fetched.
 */
@Composable
fun SongCardItem(
    song: SongItem,
    isList: Boolean,
    isPlaying: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onClick: () -> Unit,
    onPlayMv: () -> Unit,
    isActive: Boolean = false,
    isLoading: Boolean = false,
    isMvLoading: Boolean = false
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the content all the width the heart leaves, so the heart stays at
            // the row's end however long the song text is.
            Box(Modifier.weight(1f)) {
                // The call's result is invoked at once by the trailing (), and the playing,
                // loading and active flags are passed through as given.
                SongItemCardContent(song, onPlayMv, isPlaying, isLoading, isMvLoading, isActive)()
            }
            // Outside lists, isFavorite and onToggleFavorite are never read.
            if (isList) {
                IconButton(onClick = onToggleFavorite, modifier = Modifier.padding(end = 8.dp)) {
                    // Icon and content description switch together on isFavorite. When the song is
                    // a favourite, the description names the un-favourite action a tap will take.
                    Icon(
                        if (isFavorite) IcLineRounded.heartFilled else IcLineRounded.heart,
                        contentDescription = if (isFavorite) "取消收藏" else "收藏",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}

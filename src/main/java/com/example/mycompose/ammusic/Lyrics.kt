/*
 * Draws synced lyrics: FullScreenLyrics only adds a back button around SharedLyricsList. On each
 * position update, the list recomputes the active line and animates every row's alpha, scale,
 * vertical offset and blur from its distance to that line. The active line's words are drawn
 * twice, a dimmed base with a bright copy on top through WordFillClip. Scrolling goes through
 * scrollToActiveWhenIdle, which is given the list state, the active-index State and a flag that a
 * drag sets.
 */
package com.example.mycompose.ammusic

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlinx.coroutines.delay

/** Lyrics over the whole screen, with a way back to the player. */
@Composable
fun FullScreenLyrics(
    lyrics: List<LyricLine>,
    currentPos: Long,
    currentLyricAlign: Int,
    lyricsBlurEnabled: Boolean,
    onSeek: (Long) -> Unit,
    onGoPlayer: () -> Unit
) {
    Column(Modifier.fillMaxSize().background(Color(0xFF121212)).windowInsetsPadding(WindowInsets.systemBars)) {
        IconButton(onClick = onGoPlayer, modifier = Modifier.padding(8.dp)) {
            Icon(IcLineHeavy.arrowLeft, contentDescription = "Back", tint = Color.White)
        }
        // weight(1f) gives the list all the height left below the back button.
        Box(Modifier.weight(1f).padding(horizontal = 28.dp)) {
            SharedLyricsList(lyrics, currentPos, currentLyricAlign, lyricsBlurEnabled, onSeek)
        }
    }
}

/**
 * The lyric lines; the active one is the last that has started. It fills word by word, the
 * others fade (and blur with `lyricsBlurEnabled`) by distance. A tap seeks to the line, and the
 * list follows the active line unless the user has dragged it in the last three seconds.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SharedLyricsList(
    lyrics: List<LyricLine>,
    currentPos: Long,
    lyricAlign: Int,
    lyricsBlurEnabled: Boolean,
    onSeek: (Long) -> Unit
) {
    // This early return skips the remember calls below, so going from no lyrics to lyrics starts
    // with fresh list and drag state.
    if (lyrics.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂无歌词", color = Color.White.copy(alpha = 0.6f))
        }
        return
    }
    val listState = rememberLazyListState()
    val activeIndex = rememberUpdatedState(lyrics.indexOfLast { it.startTime <= currentPos }.coerceAtLeast(0))
    val isUserInteracting = remember { mutableStateOf(false) }
    val isDragged by listState.interactionSource.collectIsDraggedAsState()
    // The flag is set as soon as a drag begins and cleared 3 seconds after it ends; a new drag
    // within that window restarts the effect and cancels the pending delay.
    LaunchedEffect(isDragged) {
        if (isDragged) isUserInteracting.value = true else { delay(3000); isUserInteracting.value = false }
    }
    // Reruns whenever the lyrics, the active line or the flag change, so the flag clearing after 3
    // seconds also leads to a new scroll call.
    LaunchedEffect(lyrics, activeIndex.value, isUserInteracting.value) {
        scrollToActiveWhenIdle(lyrics, listState, isUserInteracting, activeIndex)
    }
    // Any lyricAlign other than 0 centres the lines.
    val horizontal = if (lyricAlign == 0) Alignment.Start else Alignment.CenterHorizontally
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 160.dp),
        horizontalAlignment = horizontal
    ) {
        // No item key is given, so rows are identified by their position.
        itemsIndexed(lyrics) { index, line ->
            val distance = abs(index - activeIndex.value)
            val isActive = distance == 0
            // Alpha starts at 0.5 and drops 0.08 per line of distance, with a floor of 0.2:
            // distance 1 gives 0.42, 3 gives 0.26, and 4 or more gives 0.2.
            val alphaAnim = animateFloatAsState(if (isActive) 1f else (0.5f - distance * 0.08f).coerceAtLeast(0.2f), label = "alpha")
            val scaleAnim = animateFloatAsState(if (isActive) 1.08f else 1f, label = "scale")
            // Only lines after the active one are pushed down by 12; earlier lines stay where they
            // are.
            val translationYAnim = animateFloatAsState(if (index > activeIndex.value) 12f else 0f, label = "translationY")
            // Blur grows 1.5 dp per line up to four lines, so distance 2 gives 3 dp and anything
            // beyond 4 gives 6 dp; the active line is never blurred.
            val blurRadiusAnim = animateDpAsState(if (lyricsBlurEnabled && !isActive) (distance.coerceAtMost(4) * 1.5f).dp else 0.dp, label = "blur")
            Column(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer(LyricLayerGraphics(lyricAlign, alphaAnim, scaleAnim, translationYAnim, blurRadiusAnim))
                    .clickable(onClick = SeekToLineAction(onSeek, line))
                    .padding(vertical = 12.dp),
                horizontalAlignment = horizontal
            ) {
                FlowRow(horizontalArrangement = if (lyricAlign == 0) Arrangement.Start else Arrangement.Center) {
                    line.words.forEach { word ->
                        Box {
                            // In the active line the base text is dimmed to 35% so the bright copy
                            // above it shows as it fills; other lines draw the base in full white
                            // and fade through the row alpha.
                            Text(word.text, color = Color.White.copy(alpha = if (isActive) 0.35f else 1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            if (isActive) {
                                // Only the active line gets this copy; WordFillClip receives
                                // whether the word has already ended, the current position and the
                                // word itself.
                                Text(
                                    word.text,
                                    color = Color.White,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.drawWithContent(WordFillClip(currentPos >= word.startTime + word.duration, currentPos, word))
                                )
                            }
                        }
                    }
                }
                // The smaller, fainter translation appears below the words only when the parser
                // attached one.
                line.translation?.let { Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp) }
            }
        }
    }
}

/*
 * Scrolls the active line to the top with zero offset unless the user is interacting or the lyric
 * list is empty. Any exception from the scroll, cancellation included, is swallowed.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun scrollToActiveWhenIdleReversed(
    lyrics: List<LyricLine>,
    listState: LazyListState,
    isUserInteracting: MutableState<Boolean>,
    activeIndex: State<Int>,
) {
    if (!isUserInteracting.value && lyrics.isNotEmpty()) {
        try {
            listState.animateScrollToItem(activeIndex.value, 0)
        } catch (_: Exception) {
        }
    }
}

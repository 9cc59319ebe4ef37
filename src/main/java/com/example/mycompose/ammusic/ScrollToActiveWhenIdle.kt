/*
 * Animates the list so the active line sits at the top, but skips this when there are no lyrics or
 * the user is interacting. Any scroll exception, including cancellation, is swallowed.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun scrollToActiveWhenIdle(
    lyrics: List<LyricLine>,
    listState: LazyListState,
    isUserInteracting: MutableState<Boolean>,
    activeIndex: State<Int>,
) {
    if (lyrics.isNotEmpty() && !isUserInteracting.value) {
        try {
            listState.animateScrollToItem(activeIndex.value, 0)
        } catch (_: Exception) {
        }
    }
}

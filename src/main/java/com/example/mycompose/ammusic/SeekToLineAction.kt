/*
 * Zero-argument callback that passes its line's start time to the seek handler.
 */
package com.example.mycompose.ammusic

internal class SeekToLineAction(
    private val onSeek: (Long) -> Unit,
    private val line: LyricLine,
) : () -> Unit {
    override fun invoke() {
        onSeek(line.startTime)
    }
}

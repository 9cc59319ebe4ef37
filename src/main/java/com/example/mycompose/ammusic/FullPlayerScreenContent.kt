/*
 * Draws the full-screen player in one of two layouts, chosen by isLandscape. Landscape puts a
 * swipeable cover and the song title beside the lyrics list; swiping the cover far enough calls
 * onPrev or onNext. Portrait stacks a top bar, a cover that toggles lyrics when tapped, the title,
 * a seek slider and the transport buttons. All data and callbacks come in through the constructor,
 * and invoke reads them again on each composition. The only local state is the cover swipe offset
 * and the slider drag state, both held with remember inside invoke.
 */
package com.example.mycompose.ammusic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import kotlinx.coroutines.launch

/**
 * Holds one snapshot of player values and callbacks; nothing here changes them. A new instance
 * with fresh values is needed for the screen to show a new position, song or mode.
 */
internal class FullPlayerScreenContent(
    private val isLandscape: Boolean,
    private val monetButtonsEnabled: Boolean,
    private val isFavorite: Boolean,
    private val onPrev: () -> Unit,
    private val onNext: () -> Unit,
    private val song: SongItem?,
    private val lyrics: List<LyricLine>,
    private val currentPos: Long,
    private val lyricAlign: Int,
    private val lyricsBlurEnabled: Boolean,
    private val onSeek: (Long) -> Unit,
    private val monetColors: State<PlayerMonetColors>,
    private val onBack: () -> Unit,
    private val onOpenEq: () -> Unit,
    private val onDownload: () -> Unit,
    private val isDownloaded: Boolean,
    private val onToggleLyrics: () -> Unit,
    private val duration: Long,
    private val onToggleRepeat: () -> Unit,
    private val onPlayPause: () -> Unit,
    private val onToggleFavorite: () -> Unit,
    private val repeatMode: Int,
    private val isPlaying: Boolean
) {
    /**
     * Must be called from a composable context because it calls remember and
     * rememberCoroutineScope. Those calls sit inside one branch each, so switching orientation
     * drops the swipe or slider state of the other layout.
     */
    @Composable
    operator fun invoke() {
        if (isLandscape) {
            Row(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .padding(horizontal = 48.dp, vertical = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 左侧封面区
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Weight 1f gives the cover whatever height is left after the title column
                    // below it has been measured.
                    Box(
                        Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        // The scope launches the Animatable calls from the gesture callbacks,
                        // which cannot suspend on their own.
                        val scope = rememberCoroutineScope()
                        // Horizontal offset of the cover in pixels. It stays at 0 when idle and
                        // follows the finger while dragging.
                        val swipeX = remember { Animatable(0f) }

                        // aspectRatio(1f) with fillMaxHeight makes a square whose side is set by
                        // the height the Box allows.
                        Card(
                            modifier = Modifier
                                .aspectRatio(1f)
                                .fillMaxHeight()
                                .graphicsLayer {
                                    // The offset is read inside the graphicsLayer block, so
                                    // dragging moves the card in the draw phase instead of
                                    // recomposing or re-laying it out.
                                    translationX = swipeX.value
                                }
                                // 横向滑动封面切换上一首/下一首，松手后回弹
                                .pointerInput(Unit) {
                                    // The pointerInput key is Unit, so this detector is set up
                                    // once and kept across recompositions.
                                    detectHorizontalDragGestures(
                                        // A cancelled drag skips nothing and springs back.
                                        onDragCancel = { scope.launch { swipeX.animateTo(0f) } },
                                        onDragEnd = {
                                            val offset = swipeX.value
                                            scope.launch {
                                                // The threshold is a quarter of the card's pixel
                                                // width. With a 400 px card, a drag ending at +120
                                                // calls onPrev, one at -120 calls onNext, and one at
                                                // +80 only springs back.
                                                if (offset > size.width / 4f) {
                                                    // A positive offset means a drag to the right, which
                                                    // is taken as the previous track.
                                                    onPrev()
                                                } else if (offset < -size.width / 4f) {
                                                    onNext()
                                                }
                                                // Runs after any track change, so the card always
                                                // returns to centre, using the default spring of
                                                // animateTo.
                                                swipeX.animateTo(0f)
                                            }
                                        }
                                    ) { change, dragAmount ->
                                        change.consume()
                                        // Each drag event moves the offset by dragAmount with
                                        // snapTo, so the card tracks the finger with no animation.
                                        // Consuming the change first keeps parent handlers from
                                        // acting on the same drag.
                                        scope.launch { swipeX.snapTo(swipeX.value + dragAmount) }
                                    }
                                },
                            shape = RoundedCornerShape(24.dp),
                            elevation = CardDefaults.cardElevation(32.dp)
                        ) {
                            // Null coverUrl and song are passed on unchanged when there is no
                            // current song.
                            AlbumArtImage(
                                coverUrl = song?.coverUrl,
                                contentDescription = song?.song,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                    // 歌名和歌手名
                    Column(
                        Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Shows a fixed fallback title when song is null. basicMarquee scrolls
                        // titles that do not fit on the single allowed line.
                        Text(
                            text = song?.song ?: "未知金曲",
                            modifier = Modifier.basicMarquee(),
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                        // A small gap separates the title from the singer line. The singer text
                        // below also has a fallback for a null song.
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = song?.singer ?: "群星",
                            modifier = Modifier.basicMarquee(),
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 14.sp,
                            maxLines = 1
                        )
                    }
                }

                // Fixed gap between the cover column and the lyrics pane. The two weights share
                // out only the width that is left after it.
                Spacer(Modifier.width(64.dp))

                // 右侧歌词区
                Box(
                    Modifier.weight(1.2f).fillMaxHeight()
                ) {
                    // The lyrics pane gets weight 1.2 against the cover's 1, so it takes about
                    // 1.2/2.2, or 55%, of the remaining width.
                    SharedLyricsList(
                        lyrics,
                        currentPos,
                        lyricAlign,
                        lyricsBlurEnabled,
                        onSeek
                    )
                }
            }
        } else {

            // 豎屏布局
            val controlIconTint = Color.White
            // controlIconTint is white, so this value and accentTint below always come out the
            // same: the Monet accent when enabled, otherwise white.
            val secondaryButtonTint = if (monetButtonsEnabled) monetColors.value.accent else controlIconTint
            // Used for the slider, the active repeat icon, the downloaded state and the favourite
            // heart.
            val accentTint = if (monetButtonsEnabled) monetColors.value.accent else Color.White
            // The play button is a filled circle of the accent when Monet buttons are on,
            // otherwise white.
            val playButtonContainer = if (monetButtonsEnabled) monetColors.value.accent else Color.White
            // Picks an icon colour that contrasts with the play button fill.
            val playButtonIcon = if (monetButtonsEnabled) {
                // Accent luminance above 0.45 gets a black icon. Pure yellow (about 0.93) gets
                // black; pure blue (about 0.07) gets white.
                if (monetColors.value.accent.luminance() > 0.45f) Color.Black else Color.White
            } else {
                // Without Monet the fill is white, so the icon is black.
                Color.Black
            }
            // A heart that is not a favourite is drawn in white at 72% alpha rather than in the
            // accent.
            val favoriteTint = if (isFavorite) accentTint else controlIconTint.copy(alpha = 0.72f)
            // Colour for the part of the track past the thumb.
            val sliderInactive = Color.White.copy(alpha = 0.2f)

            // systemBars insets keep the content clear of the status and navigation bars. Side
            // padding is 28dp.
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .padding(horizontal = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // SpaceBetween pins back to the left and the action group to the right, with the
                // label between them.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(64.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Goes back through onBack.
                    IconButton(onClick = onBack) {
                        Icon(IcLineHeavy.arrowLeft, null, tint = secondaryButtonTint, modifier = Modifier.size(18.dp))
                    }
                    // Fixed label for the top bar.
                    Text(
                        text = "正在播放",
                        color = Color.White.copy(alpha = 0.78f),
                        fontWeight = FontWeight.Medium
                    )

                    // Groups the equalizer and download buttons so SpaceBetween treats them as one
                    // item.
                    Row {
                        // Opens the equalizer through onOpenEq.
                        IconButton(onClick = onOpenEq) {
                            Icon(IcLineHeavy.equalizer, null, tint = secondaryButtonTint, modifier = Modifier.size(18.dp))
                        }
                        // Gap between the two action icons.
                        Spacer(Modifier.width(8.dp))
                        // onDownload is called whether or not the song is already downloaded. Only
                        // the icon and its tint change with isDownloaded.
                        IconButton(onClick = onDownload) {
                            Icon(
                                imageVector = if (isDownloaded) MiuixIcons.Defaults.Cloud else IcLineHeavy.download,
                                contentDescription = null,
                                tint = if (isDownloaded) accentTint else secondaryButtonTint,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                }

                // Weight 1f lets the cover take all vertical space between the top bar and the
                // bottom controls.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // A square 90% as wide as the column. The clickable has a null indication, so
                    // a tap toggles lyrics with no ripple.
                    Card(
                        Modifier
                            .aspectRatio(1f)
                            .fillMaxWidth(0.9f)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { onToggleLyrics() },
                        shape = RoundedCornerShape(28.dp),
                        elevation = CardDefaults.cardElevation(30.dp)
                    ) {
                        // Unlike the landscape cover, this one passes ContentScale.Crop
                        // explicitly.
                        AlbumArtImage(
                            coverUrl = song?.coverUrl,
                            contentDescription = song?.song,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }

                // 底部控制区
                Column(Modifier.padding(bottom = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {

                    // A fixed 80dp block keeps the slider and buttons in place whether or not the
                    // title and singer texts are shown.
                    Column(
                        Modifier.fillMaxWidth().height(80.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // Fallback title for a null song, as in landscape but larger.
                        Text(
                            song?.song ?: "未知金曲",
                            modifier = Modifier.basicMarquee(),
                            color = Color.White,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1
                        )
                        // Gap between title and singer.
                        Spacer(Modifier.height(8.dp))
                        // Singer text, with a fallback for a null song.
                        Text(
                            song?.singer ?: "群星",
                            modifier = Modifier.basicMarquee(),
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 16.sp,
                            maxLines = 1
                        )
                    }

                    // Space between the title block and the slider.
                    Spacer(Modifier.height(20.dp))

                    // 拖动进度条时显示拖动位置，松手后再跳转
                    var sliderPos by remember { mutableFloatStateOf(0f) }
                    // True from the first onValueChange until the coroutine launched in
                    // onValueChangeFinished clears it.
                    var isDragging by remember { mutableStateOf(false) }
                    // Scope used to clear isDragging after a drag ends.
                    val scope = rememberCoroutineScope()
                    // While dragging, the target is the finger position, and the stiff spring
                    // follows it almost at once. Otherwise each new currentPos is reached by a 100
                    // ms linear tween, which smooths the jumps between position updates.
                    val animatedProgress by animateFloatAsState(
                        targetValue = if (isDragging) sliderPos else currentPos.toFloat(),
                        animationSpec = if (isDragging) {
                            spring(stiffness = 10000f)
                        } else {
                            tween(durationMillis = 100, easing = LinearEasing)
                        },
                        label = "progressAnim"
                    )
                    // The slider shows the animated value, not currentPos directly. onSeek is
                    // called once, when the drag ends, not on every movement.
                    Slider(
                        value = animatedProgress,
                        onValueChange = {
                            isDragging = true
                            sliderPos = it
                        },
                        modifier = Modifier.height(20.dp),
                        valueRange = 0f..duration.toFloat().coerceAtLeast(1f),
                        onValueChangeFinished = {
                            onSeek(sliderPos.toLong())
                            scope.launch { isDragging = false }
                        },
                        colors = SliderDefaults.colors(
                            thumbColor = accentTint,
                            activeTrackColor = accentTint,
                            inactiveTrackColor = sliderInactive
                        )
                    )
                    // Time labels, elapsed on the left and total on the right.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // While dragging, the elapsed label shows the drag target, so the user
                        // sees where a release will seek to.
                        Text(
                            formatMs(if (isDragging) sliderPos.toLong() else currentPos),
                            color = Color.White.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.labelMedium
                        )
                        // The total length comes straight from duration, with no clamping.
                        Text(
                            formatMs(duration),
                            color = Color.White.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }

                    // SpaceBetween spreads the five controls across the width: repeat, previous,
                    // play/pause, next and favourite.
                    Row(
                        Modifier.fillMaxWidth().padding(top = 20.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = onToggleRepeat) {
                            // Only REPEAT_MODE_OFF is drawn untinted, and every other mode uses the
                            // accent.
                            RenderRepeatIcon(tint = if (repeatMode != Player.REPEAT_MODE_OFF) accentTint else controlIconTint, state = repeatMode)
                        }
                        // Previous-track button, sized larger than the side icons at 42dp.
                        IconButton(onClick = onPrev) { Icon(MiuixIcons.Back, null, tint = secondaryButtonTint, modifier = Modifier.size(42.dp)) }
                        // A 72dp circular Surface that is itself clickable, so the whole disc
                        // triggers onPlayPause.
                        Surface(
                            onClick = onPlayPause,
                            modifier = Modifier.size(72.dp),
                            shape = CircleShape,
                            color = playButtonContainer,
                            shadowElevation = 10.dp
                        ) {
                            // Centres the icon in the circle.
                            Box(contentAlignment = Alignment.Center) {
                                // The icon uses playButtonIcon so it contrasts with the container
                                // colour.
                                RenderPlayPauseIcon(tint = playButtonIcon, isPlaying = isPlaying)
                            }
                        }
                        // Next-track button, matching previous in size and tint.
                        IconButton(onClick = onNext) { Icon(MiuixIcons.Next, null, tint = secondaryButtonTint, modifier = Modifier.size(42.dp)) }
                        // Filled heart for a favourite and outline otherwise, tinted by
                        // favoriteTint.
                        IconButton(onClick = onToggleFavorite) { Icon(if (isFavorite) IcLineRounded.heartFilled else IcLineRounded.heart, null, tint = favoriteTint, modifier = Modifier.size(18.dp)) }
                    }
                }
            }
        }
    }
}

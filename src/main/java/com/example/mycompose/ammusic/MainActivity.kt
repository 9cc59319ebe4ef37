/*
 * Runs the app. The activity builds one ExoPlayer and an API client, and MusicApp keeps every
 * piece of screen state in remembered Compose states that it passes by reference to the screen
 * builders, so a write from any screen reaches all of them. Settings are read once through
 * DataManager and saved again on each change by the `setting` helper. Favourites, downloads,
 * playlists and history are also saved right after each edit. Playback starts through playTrack on
 * a main-thread scope, and a player listener and a 200 ms polling loop feed play state, position
 * and duration back into state. screenState picks the page, back presses step back one level, and
 * three dialogs can sit over any page.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keys under which each setting is stored. MusicApp reads them through `setting`, and onCreate
 * also reads the history key before any UI exists.
 */
private const val KEY_THEME_MODE = "theme_mode"
private const val KEY_DYNAMIC_COLOR = "dynamic_color"
private const val KEY_HAPTIC = "haptic"
/**
 * Read in onCreate as well as in MusicApp, so history is wiped once each time the activity is
 * created, before MusicApp loads the history list.
 */
private const val KEY_AUTO_CLEAR_HISTORY = "auto_clear_history"
private const val KEY_LYRIC_ALIGN = "lyric_align"
private const val KEY_LYRICS_BLUR = "lyrics_blur"
private const val KEY_BACKGROUND_ENABLED = "player_background_enabled"
private const val KEY_MONET_BUTTONS = "player_monet_buttons"
private const val KEY_BACKGROUND_URI = "player_background_uri"
private const val KEY_BACKGROUND_BLUR = "player_background_blur"

/** The start: creates the player and the API client, then joins every screen to one set of states. */
class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate and released in onDestroy. The private setter means only the activity can
     * replace it, while MusicApp only adds and removes a listener.
     */
    lateinit var player: ExoPlayer
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = ExoPlayer.Builder(this).build()
        // Runs before setContent, so the history list that MusicApp remembers already starts from
        // the cleared data when the setting is on.
        if (DataManager.getSetting(this, KEY_AUTO_CLEAR_HISTORY, false)) DataManager.clearHistory(this)
        // The client is built once per activity from the saved base address, or from
        // DataManager.DEFAULT_API_BASE_URL as the setting's default.
        val apiRepo = ApiRepository(DataManager.getSetting(this, DataManager.API_BASE_URL, DataManager.DEFAULT_API_BASE_URL))
        // The same player and client instances are handed to every screen through MusicApp.
        setContent { MusicApp(this, player, apiRepo) }
    }

    override fun onDestroy() {
        // The activity owns the player, so it releases it here; the listener's onDispose in
        // MusicApp only detaches the listener.
        player.release()
        super.onDestroy()
    }
}

/** A saved setting as its current value and a setter that shows and saves a new one. */
@Composable
private fun <T : Any> setting(context: Context, key: String, default: T): Pair<T, (T) -> Unit> {
    // The stored value is read only when the state is first remembered; after that the state is
    // what the UI reads.
    val state = remember { mutableStateOf(DataManager.getSetting(context, key, default)) }
    // The setter updates the state first so the UI recomposes, then persists. For example,
    // setThemeMode(2) switches to a dark theme and stores 2 under KEY_THEME_MODE.
    return state.value to { value: T -> state.value = value; DataManager.putSetting(context, key, value) }
}

/**
 * Holds all app state. Each state is created once per composition and is never recreated by
 * recomposition, so the children and the callbacks below always share the same objects.
 */
@Composable
private fun MusicApp(context: Context, player: ExoPlayer, apiRepo: ApiRepository) {
    // The player, the states and toasts are touched after IO work, so the work resumes on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // 0 follows the system, 1 forces light and 2 forces dark, as darkTheme decodes below.
    val (themeMode, setThemeMode) = setting(context, KEY_THEME_MODE, 0)
    val (dynamicColor, setDynamicColor) = setting(context, KEY_DYNAMIC_COLOR, true)
    val (hapticEnabled, setHapticEnabled) = setting(context, KEY_HAPTIC, true)
    val (autoClearHistory, setAutoClearHistory) = setting(context, KEY_AUTO_CLEAR_HISTORY, false)
    val (lyricAlign, setLyricAlign) = setting(context, KEY_LYRIC_ALIGN, 0)
    val (lyricsBlur, setLyricsBlur) = setting(context, KEY_LYRICS_BLUR, true)
    val (backgroundEnabled, setBackgroundEnabled) = setting(context, KEY_BACKGROUND_ENABLED, false)
    val (monetButtons, setMonetButtons) = setting(context, KEY_MONET_BUTTONS, false)
    // The empty string means no background image. SettingsScreen stores a file URI string here
    // after a pick.
    val (backgroundUri, setBackgroundUri) = setting(context, KEY_BACKGROUND_URI, "")
    val (backgroundBlur, setBackgroundBlur) = setting(context, KEY_BACKGROUND_BLUR, false)

    // Saved song and queue from an earlier run, or null. It is read once so that currentSong,
    // currentPlaylist and isLocalPlaylist can start from it.
    val lastState = remember { DataManager.getLastState(context) }
    val screenState = remember { mutableStateOf(ScreenState.MAIN) }
    val currentTab = remember { mutableStateOf(MainTab.DISCOVER) }
    val favoriteList = remember { mutableStateOf(DataManager.getFavorites(context)) }
    val importedPlaylists = remember { mutableStateOf(DataManager.getImportedPlaylists(context)) }
    // "favorites" selects the favourites list; any other value is an imported playlist id.
    // Deleting the open playlist falls back to "favorites".
    val currentPlaylistId = remember { mutableStateOf("favorites") }
    val historyList = remember { mutableStateOf(DataManager.getHistorySongs(context)) }
    val downloadList = remember { mutableStateOf(DataManager.getDownloads(context)) }
    // Holds a Player repeat-mode constant. Only REPEAT_MODE_ONE is passed to the player itself;
    // off and all are handled by the end-of-track listener below.
    val repeatMode = remember { mutableIntStateOf(DataManager.getRepeatMode(context)) }
    // A restored song only shows in the bar. Nothing is sent to the player here until playTrack
    // runs.
    val currentSong = remember { mutableStateOf(lastState?.song) }
    val currentPlaylist = remember { mutableStateOf(lastState?.playlist.orEmpty()) }
    val isLocalPlaylist = remember { mutableStateOf(lastState?.isLocal ?: false) }
    val parsedLyrics = remember { mutableStateOf(emptyList<LyricLine>()) }
    val isPlaying = remember { mutableStateOf(false) }
    // Updated every 200 ms while playing, and immediately on position jumps such as seeks.
    val currentPos = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    // Id of the song with a pending load, or null. onPlayMv clears it when it finishes for that
    // same song.
    val loadingSongId = remember { mutableStateOf<Long?>(null) }
    val isMvLoading = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val currentSource = remember { mutableStateOf(MusicSource.NETEASE) }
    // 1-based page of the current search; executeSearch resets it to 1 and loads that page.
    val searchPage = remember { mutableIntStateOf(1) }
    val hasMoreSearch = remember { mutableStateOf(true) }
    val songList = remember { mutableStateOf(emptyList<SongItem>()) }
    val isSearching = remember { mutableStateOf(false) }
    val isLoadingMoreSearch = remember { mutableStateOf(false) }
    val hasMorePlaylist = remember { mutableStateOf(true) }
    val isLoadingMorePlaylist = remember { mutableStateOf(false) }
    val showImportDialog = remember { mutableStateOf(false) }
    val playlistToDelete = remember { mutableStateOf<ImportedPlaylist?>(null) }
    val showDeletePlaylistDialog = remember { mutableStateOf(false) }
    val noticeInfo = remember { mutableStateOf<NoticeInfo?>(null) }
    val showNoticeDialog = remember { mutableStateOf(false) }
    // Index of the list item being dragged, null when no drag is in progress; draggingItemOffset
    // holds how far it has moved.
    val draggingItemIndex = remember { mutableStateOf<Int?>(null) }
    val draggingItemOffset = remember { mutableFloatStateOf(0f) }
    // These list states are remembered here, above AnimatedContent, so scroll positions survive
    // leaving the main page and returning.
    val discoverListState = rememberLazyListState()
    val favoritesListState = rememberLazyListState()
    val importedPlaylistListState = rememberLazyListState()
    val historyListState = rememberLazyListState()

    // Called from UI callbacks and from coroutines on the main-thread scope, so it always runs on
    // the main thread.
    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    // Each call launches a new coroutine and returns its Job. Two quick taps therefore start two
    // separate PlayTrackBlock runs.
    val playTrack: (SongItem, Boolean) -> Job = { song, isLocal ->
        scope.launch {
            // The trailing () invokes what PlayTrackBlock returns, inside this coroutine; the
            // states passed in are the ones it may update.
            PlayTrackBlock(song, isLocal, context, player, loadingSongId, historyList, apiRepo, currentSong, parsedLyrics, favoriteList, currentPlaylist, isLocalPlaylist)()
        }
    }
    // The queue is local when its songs are files on the device; their `url` is then a path.
    val startPlaylist: (List<SongItem>, Int, Boolean) -> Unit = { list, index, autoplay ->
        currentPlaylist.value = list
        isLocalPlaylist.value = list[index].url?.startsWith("/") == true
        if (autoplay) playTrack(list[index], isLocalPlaylist.value) else currentSong.value = list[index]
    }
    // Steps through the queue with wrap-around. For example, with 5 songs at index 4, offset 1
    // gives 0; at index 0, offset -1 gives 4. If the current song is not in the queue,
    // indexOfFirst gives -1, so next plays list[0] and previous plays list[3].
    fun playBy(offset: Int) {
        val list = currentPlaylist.value
        // An empty queue does nothing; floorMod with a size of 0 would throw.
        if (list.isEmpty()) return
        val index = list.indexOfFirst { it.id == currentSong.value?.id }
        playTrack(list[Math.floorMod(index + offset, list.size)], isLocalPlaylist.value)
    }
    val playPrev = { playBy(-1) }
    val playNext = { playBy(1) }

    // Keyed on the player, so the listener is attached once and removed when MusicApp leaves
    // composition.
    DisposableEffect(player) {
        // Runs only when the effect starts, so the player's mode here reflects repeatMode as it
        // was at first composition. Off and all both leave the player at REPEAT_MODE_OFF, so each
        // song ends and the listener decides what comes next.
        player.repeatMode = if (repeatMode.intValue == Player.REPEAT_MODE_ONE) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                // Restarts the polling effect below, which loops only while this is true.
                isPlaying.value = playing
            }

            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                // Catches seeks and track changes immediately, including while paused, when the
                // polling loop is stopped.
                currentPos.longValue = newPosition.positionMs
            }

            // Example with a 3-song queue on its last song: under repeat all, playNext is called
            // and floorMod wraps to the first song. Under off, the last-id check fails and
            // playback stops.
            override fun onPlaybackStateChanged(state: Int) {
                // The player reports a negative unset duration until it is known, so the value is
                // clamped to 0.
                if (state == Player.STATE_READY) duration.longValue = player.duration.coerceAtLeast(0)
                // Repeat one is the player's own; off stops after the queue's last song, all wraps.
                if (state == Player.STATE_ENDED &&
                    (repeatMode.intValue == Player.REPEAT_MODE_ALL || currentPlaylist.value.lastOrNull()?.id != currentSong.value?.id)
                ) playNext()
            }
        }
        player.addListener(listener)
        // Detaching on dispose stops the player from writing into states of a composition that is
        // gone.
        onDispose { player.removeListener(listener) }
    }
    // Relaunched whenever isPlaying changes. While true, it samples the position every 200 ms;
    // when false, the loop exits at once.
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value) {
            currentPos.longValue = player.currentPosition
            delay(200)
        }
    }
    // Another open playlist may have more pages: its footer asks again.
    LaunchedEffect(currentPlaylistId.value) { hasMorePlaylist.value = true }

    // Clears the old results and resets paging before the request, so the list is empty while
    // loading. On failure the list stays empty and a toast is shown. The finally block resets
    // isSearching after success, error or cancellation.
    val executeSearch: (String) -> Unit = { query ->
        scope.launch {
            isSearching.value = true
            songList.value = emptyList()
            searchPage.intValue = 1
            hasMoreSearch.value = true
            try {
                // Page 1 for the currently selected source is fetched on the IO dispatcher, and
                // the result is assigned back on the main thread.
                songList.value = withContext(Dispatchers.IO) { apiRepo.searchSongs(query, 1, currentSource.value) }
            } catch (e: Exception) {
                toast("搜索失败，请检查网络")
            } finally {
                isSearching.value = false
            }
        }
    }
    // Matches songs by id, not by the whole item. A song already present is removed; otherwise it
    // goes to the front. For example, [A, B] toggled with B gives [A], and toggled with C gives
    // [C, A, B]. The list is saved right away.
    val onToggleFavorite: (SongItem) -> Unit = { song ->
        val list = favoriteList.value
        favoriteList.value = if (list.any { it.id == song.id }) list.filter { it.id != song.id } else listOf(song) + list
        DataManager.saveFavorites(context, favoriteList.value)
    }
    // A song already on disk only gets a toast. Otherwise the link is fetched and the file written
    // on IO, and the list changes only after both steps succeed.
    val onDownloadSong: (SongItem) -> Unit = { song ->
        if (DownloadHelper.isSongDownloaded(context, song)) toast("歌曲已下载") else scope.launch {
            toast("开始下载：${song.song}")
            try {
                withContext(Dispatchers.IO) {
                    // A missing detail or link is turned into an IOException, so the same catch
                    // reports it as a failed download.
                    val url = fetchSongDetail(apiRepo, song)?.url ?: throw IOException("no link")
                    DownloadHelper.download(context, song, url)
                }
                // The finished song moves to the front, and any older entry with the same id is
                // dropped, so the list never holds it twice.
                downloadList.value = listOf(song) + downloadList.value.filter { it.id != song.id }
                DataManager.saveDownloads(context, downloadList.value)
                toast("下载完成：${song.song}")
            } catch (e: Exception) {
                toast("下载失败：${song.song}")
            }
        }
    }
    // Deletes the file first, then drops the entry by id and saves the list.
    val onDeleteDownload: (SongItem) -> Unit = { song ->
        DownloadHelper.delete(context, song)
        downloadList.value = downloadList.value.filter { it.id != song.id }
        DataManager.saveDownloads(context, downloadList.value)
    }
    // isMvLoading is set before launching, so SongItemMvIcon shows its spinner at once. A song
    // without a vid is passed as an empty string.
    val onPlayMv: (SongItem) -> Unit = { song ->
        isMvLoading.value = true
        scope.launch {
            try {
                val url = withContext(Dispatchers.IO) { apiRepo.getMvUrl(song.vid.orEmpty()) }
                context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"))
            } catch (e: Exception) {
                toast("MV 加载失败")
            } finally {
                // The finally block resets the flag whether the URL fetch or the activity start
                // failed.
                isMvLoading.value = false
                // Cleared only if it still points at this song, so a song started in the meantime
                // keeps its mark.
                if (loadingSongId.value == song.id) loadingSongId.value = null
            }
        }
    }
    // Clears stored history and the in-memory list together, so the history tab empties at once.
    val onClearHistory = {
        DataManager.clearHistory(context)
        historyList.value = emptyList()
        toast("播放历史已清除")
    }
    // The user picks where to save a JSON file; a cancelled picker gives null and nothing happens.
    // Favourites and imported playlists are written as one document.
    val backupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) try {
            context.contentResolver.openOutputStream(uri)!!.use {
                it.write(DataManager.backupJson(favoriteList.value, importedPlaylists.value).toByteArray())
            }
            toast("备份成功")
        } catch (e: Exception) {
            toast("备份失败")
        }
    }
    // Replaces rather than merges: both lists are overwritten in state and in storage. Parsing
    // happens before any assignment, so a read or parse error leaves the current data as it was.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) try {
            val text = context.contentResolver.openInputStream(uri)!!.use { it.bufferedReader().readText() }
            val (favorites, playlists) = DataManager.parseBackup(text)
            favoriteList.value = favorites
            importedPlaylists.value = playlists
            DataManager.saveFavorites(context, favorites)
            DataManager.saveImportedPlaylists(context, playlists)
            toast("恢复成功")
        } catch (e: Exception) {
            toast("恢复失败：无法读取备份文件")
        }
    }

    // 0 or any other unknown value follows the system setting.
    val darkTheme = when (themeMode) {
        1 -> false
        2 -> true
        else -> isSystemInDarkTheme()
    }
    // Dynamic colours need Android 12 (VERSION_CODES.S) or later. On older versions the switch is
    // ignored and the static scheme for the chosen brightness is used.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colorScheme) {
        // Disabled on the main page, so back there goes to the system. Elsewhere it steps back one
        // level: lyrics and equaliser return to the full player, downloads to settings, and
        // everything else to the main page.
        BackHandler(enabled = screenState.value != ScreenState.MAIN) {
            screenState.value = when (screenState.value) {
                ScreenState.LYRICS, ScreenState.EQUALIZER -> ScreenState.FULL_PLAYER
                ScreenState.DOWNLOADS -> ScreenState.SETTINGS
                else -> ScreenState.MAIN
            }
        }
        // Built on each MusicApp composition and then called with a target state for the remaining
        // pages (full player, lyrics, equaliser) in the else branch below.
        val playerScreens = MainAppScreenContent(
            context, lyricAlign, lyricsBlur, backgroundEnabled, monetButtons, backgroundUri, backgroundBlur, hapticEnabled,
            screenState, player, currentSong, playTrack, playPrev, playNext, onToggleFavorite, onDownloadSong, isPlaying,
            currentPos, duration, repeatMode, favoriteList, downloadList, parsedLyrics, isLocalPlaylist
        )
        // The content lambda runs for both the entering and the leaving state during the
        // transition, so each branch must render from its own `state`.
        AnimatedContent(targetState = screenState.value, label = "screen") { state ->
            when (state) {
                ScreenState.MAIN -> Scaffold(
                    bottomBar = {
                        Column {
                            // The bar appears as soon as a song is set, including a song restored
                            // from the last run.
                            currentSong.value?.let { song ->
                                NowPlayingBar(song) { vibrate(context, hapticEnabled); screenState.value = ScreenState.FULL_PLAYER }
                            }
                            NavigationBar {
                                // One item per MainTab entry, in enum order. The when below has no
                                // else, so a new tab will not compile until it gets a label and
                                // icon here.
                                MainTab.entries.forEach { tab ->
                                    val (label, icon) = when (tab) {
                                        MainTab.DISCOVER -> "发现" to Icons.Rounded.Explore
                                        MainTab.FAVORITES -> "收藏" to Icons.Rounded.Favorite
                                        MainTab.LOCAL -> "本地" to Icons.Rounded.LibraryMusic
                                        MainTab.HISTORY -> "历史" to Icons.Rounded.History
                                    }
                                    NavigationBarItem(
                                        selected = currentTab.value == tab,
                                        onClick = { vibrate(context, hapticEnabled); currentTab.value = tab },
                                        icon = { Icon(icon, contentDescription = null) },
                                        label = { Text(label) }
                                    )
                                }
                            }
                        }
                    },
                    content = MainAppColumnContent(
                        currentTab, importedPlaylists, currentPlaylistId, favoriteList, context, hapticEnabled, backupLauncher,
                        restoreLauncher, screenState, showImportDialog, searchQuery, executeSearch, currentSource, searchPage,
                        hasMoreSearch, songList, isSearching, startPlaylist, currentSong, isPlaying, historyList, discoverListState,
                        favoritesListState, importedPlaylistListState, historyListState, onToggleFavorite, onPlayMv, scope, apiRepo,
                        hasMorePlaylist, playlistToDelete, showDeletePlaylistDialog, draggingItemIndex, draggingItemOffset,
                        currentPlaylist, loadingSongId, isMvLoading, isLoadingMoreSearch, isLoadingMorePlaylist
                    )
                )
                // The trailing (this) passes this AnimatedContent scope to the content that
                // SettingsAnimatedContent returns.
                ScreenState.SETTINGS -> SettingsAnimatedContent(
                    themeMode, dynamicColor, hapticEnabled, autoClearHistory, lyricAlign, lyricsBlur, backgroundEnabled, monetButtons,
                    backgroundUri, backgroundBlur, setThemeMode, setDynamicColor, setHapticEnabled, setAutoClearHistory, setLyricAlign,
                    setLyricsBlur, setBackgroundEnabled, setMonetButtons, setBackgroundUri, setBackgroundBlur, onClearHistory, context,
                    screenState, scope, apiRepo, noticeInfo, showNoticeDialog
                )(this)
                ScreenState.DOWNLOADS -> DownloadManagerAnimatedContent(
                    startPlaylist, onDeleteDownload, context, hapticEnabled, screenState, downloadList, currentSong
                )(this)
                else -> playerScreens(state)
            }
        }

        // The input text is remembered inside the dialog's branch, so it starts empty each time
        // the dialog opens.
        if (showImportDialog.value) {
            var playlistIdInput by remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { showImportDialog.value = false },
                title = { Text("导入歌单") },
                text = { OutlinedTextField(playlistIdInput, { playlistIdInput = it }, label = { Text("歌单 ID") }, singleLine = true) },
                confirmButton = {
                    TextButton(onClick = {
                        val id = playlistIdInput.trim()
                        if (id.isEmpty()) toast("请输入歌单 ID") else {
                            // The dialog closes before the request is sent; any error only shows
                            // as a toast.
                            showImportDialog.value = false
                            scope.launch {
                                try {
                                    // Only page 0 is fetched; the second value of the returned
                                    // pair is ignored.
                                    val (playlist, _) = withContext(Dispatchers.IO) { apiRepo.getPlaylistPage(id, 0) }
                                    // Re-importing an existing id replaces the older copy and
                                    // moves that playlist to the end of the list.
                                    importedPlaylists.value = importedPlaylists.value.filter { it.id != id } + playlist
                                    DataManager.saveImportedPlaylists(context, importedPlaylists.value)
                                    // Opens the newly imported playlist.
                                    currentPlaylistId.value = id
                                    toast("导入成功：${playlist.info?.title}")
                                } catch (e: Exception) {
                                    toast("导入歌单失败")
                                }
                            }
                        }
                    }) { Text("导入") }
                },
                dismissButton = { TextButton(onClick = { showImportDialog.value = false }) { Text("取消") } }
            )
        }
        // Copied into a local so the smart cast to non-null holds inside the dialog's lambdas.
        val deleting = playlistToDelete.value
        if (showDeletePlaylistDialog.value && deleting != null) {
            // On confirm, the playlist is removed by id and saved. If it was the open playlist,
            // the view falls back to favourites, and both dialog states are reset.
            AlertDialog(
                onDismissRequest = { showDeletePlaylistDialog.value = false },
                title = { Text("删除歌单") },
                text = { Text("确定删除「${deleting.info?.title ?: "歌单"}」吗？") },
                confirmButton = {
                    TextButton(onClick = {
                        importedPlaylists.value = importedPlaylists.value.filter { it.id != deleting.id }
                        DataManager.saveImportedPlaylists(context, importedPlaylists.value)
                        if (currentPlaylistId.value == deleting.id) currentPlaylistId.value = "favorites"
                        showDeletePlaylistDialog.value = false
                        playlistToDelete.value = null
                    }) { Text("删除") }
                },
                dismissButton = { TextButton(onClick = { showDeletePlaylistDialog.value = false }) { Text("取消") } }
            )
        }
        val notice = noticeInfo.value
        // Closing the dialog only hides it; noticeInfo is kept, so the same notice can be shown
        // again without reloading.
        if (showNoticeDialog.value && notice != null) {
            AlertDialog(
                onDismissRequest = { showNoticeDialog.value = false },
                title = { Text(notice.title) },
                text = { Text(notice.content) },
                confirmButton = { TextButton(onClick = { showNoticeDialog.value = false }) { Text("关闭") } }
            )
        }
    }
}

/** The current song above the tabs; a tap opens the full player. */
@Composable
private fun NowPlayingBar(song: SongItem, onClick: () -> Unit) {
    // The whole bar is the tap target; maxLines = 1 keeps long titles and singer names to one line
    // each.
    Surface(tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            AlbumArtImage(song.coverUrl, null, Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)))
            Column(Modifier.padding(start = 12.dp)) {
                Text(song.song, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(song.singer, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }
    }
}

/*
 * Builds the main music screen as a composable that takes the outer padding and lays out a header,
 * a discover-only search area and a body that fills the rest of the height. Every piece of screen
 * state is a MutableState or list state owned by the caller. Reading it here makes this content
 * recompose, and the click, drag and paging handlers write back into that same state. The body
 * either hands over to the local-music screen or shows one song list chosen by the current tab and
 * the current playlist id. On discover and imported-playlist views, a footer row starts loading
 * the next page whenever that row is composed.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns a lambda rather than drawing directly, so the caller can pass it as slot content that
 * receives insets. A currentPlaylistId of "favorites" selects the favorites list, and any other
 * value is matched against the ids of importedPlaylists.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MainAppColumnContent(
    currentTab: MutableState<MainTab>,
    importedPlaylists: MutableState<List<ImportedPlaylist>>,
    currentPlaylistId: MutableState<String>,
    favoriteList: MutableState<List<SongItem>>,
    context: Context,
    hapticEnabled: Boolean,
    backupLauncher: ManagedActivityResultLauncher<String, Uri?>,
    restoreLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    screenState: MutableState<ScreenState>,
    showImportDialog: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    executeSearch: (String) -> Unit,
    currentSource: MutableState<MusicSource>,
    searchPage: MutableIntState,
    hasMoreSearch: MutableState<Boolean>,
    songList: MutableState<List<SongItem>>,
    isSearching: MutableState<Boolean>,
    startPlaylist: (List<SongItem>, Int, Boolean) -> Unit,
    currentSong: MutableState<SongItem?>,
    isPlaying: MutableState<Boolean>,
    historyList: MutableState<List<SongItem>>,
    discoverListState: LazyListState,
    favoritesListState: LazyListState,
    importedPlaylistListState: LazyListState,
    historyListState: LazyListState,
    onToggleFavorite: (SongItem) -> Unit,
    onPlayMv: (SongItem) -> Unit,
    scope: CoroutineScope,
    apiRepo: ApiRepository,
    hasMorePlaylist: MutableState<Boolean>,
    playlistToDelete: MutableState<ImportedPlaylist?>,
    showDeletePlaylistDialog: MutableState<Boolean>,
    draggingItemIndex: MutableState<Int?>,
    draggingItemOffset: MutableFloatState,
    currentPlaylist: MutableState<List<SongItem>>,
    loadingSongId: MutableState<Long?>,
    isMvLoading: MutableState<Boolean>,
    isLoadingMoreSearch: MutableState<Boolean>,
    isLoadingMorePlaylist: MutableState<Boolean>
): @Composable (PaddingValues) -> Unit = { columnPadding ->
    Column(
        modifier = Modifier
            .padding(columnPadding)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title column takes the row's spare width through weight(1f), so the icon buttons
        // keep their 42dp size and a long subtitle is cut with an ellipsis instead of pushing them
        // off screen.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = when(currentTab.value) {
                        MainTab.DISCOVER -> "发现音乐"
                        MainTab.FAVORITES -> "我的收藏"
                        MainTab.LOCAL -> "本地音乐"
                        MainTab.HISTORY -> "播放历史"
                    },
                    style = MaterialTheme.typography.headlineMedium.copy(
                        brush = Brush.linearGradient(
                            listOf(
                                MaterialTheme.colorScheme.primary, 
                                MaterialTheme.colorScheme.tertiary
                            )
                        ),
                        fontWeight = FontWeight.Black
                    )
                )
                // This is null when the id is "favorites" or matches no imported playlist, so the
                // subtitle then falls back to the generic label and a count of 0.
                val currentImportedPlaylist = importedPlaylists.value.find { it.id == currentPlaylistId.value }
                Text(
                    text = when(currentTab.value) {
                        MainTab.DISCOVER -> "探索无限可能"
                        // For an imported playlist the count is the songs loaded so far. Paging
                        // appends to that list, so a playlist showing 30 rows reads 30 here until
                        // the next page arrives, then reads 60.
                        MainTab.FAVORITES -> if (currentPlaylistId.value == "favorites") "共 ${favoriteList.value.size} 首歌曲" else "${currentImportedPlaylist?.info?.title ?: "歌单"} (${currentImportedPlaylist?.songs?.size ?: 0}首)"
                        MainTab.LOCAL -> "扫描设备中的所有音乐"
                        MainTab.HISTORY -> "仅显示最近30天的歌曲"
                    },
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            
            // Backup, restore and import appear only on the favorites tab, while settings is shown
            // on every tab.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (currentTab.value == MainTab.FAVORITES) {
                    // The launcher gets a suggested file name with the current epoch milliseconds,
                    // so each backup proposes a different default name. Writing the file happens
                    // in the launcher's result callback, not here.
                    IconButton(
                        onClick = {
                            vibrate(context, hapticEnabled)
                            backupLauncher.launch("AMmusic_Backup_${System.currentTimeMillis()}.json")
                        },
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), CircleShape)
                            .size(42.dp)
                    ) {
                        Icon(Icons.Rounded.FileUpload, contentDescription = "Backup", modifier = Modifier.size(22.dp))
                    }
                    Spacer(Modifier.width(8.dp))
                    // Two MIME types are offered, so the picker also lists files whose type is not
                    // recorded as JSON.
                    IconButton(
                        onClick = {
                            vibrate(context, hapticEnabled)
                            restoreLauncher.launch(arrayOf("application/json", "*/*"))
                        },
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), CircleShape)
                            .size(42.dp)
                    ) {
                        Icon(Icons.Rounded.FileDownload, contentDescription = "Restore", modifier = Modifier.size(22.dp))
                    }
                    Spacer(Modifier.width(8.dp))
                    // This only raises the flag, and the import dialog itself is drawn wherever
                    // that flag is observed.
                    IconButton(
                        onClick = {
                            vibrate(context, hapticEnabled)
                            showImportDialog.value = true
                        },
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f), CircleShape)
                            .size(42.dp)
                    ) {
                        Icon(Icons.Rounded.PlaylistAdd, contentDescription = "Import Playlist", modifier = Modifier.size(22.dp))
                    }
                    Spacer(Modifier.width(8.dp))
                }
                
                // This switches screenState, and whatever observes that state decides what the
                // settings change shows.
                IconButton(
                    onClick = {
                        vibrate(context, hapticEnabled)
                        screenState.value = ScreenState.SETTINGS
                    },
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), CircleShape)
                        .size(42.dp)
                ) {
                    Icon(Icons.Rounded.Settings, contentDescription = "Settings", modifier = Modifier.size(22.dp))
                }
            }
        }
        
        // The source chips and the search bar exist only on the discover tab, so other tabs go
        // straight from the header to the body.
        if (currentTab.value == MainTab.DISCOVER) {
            Column {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // There is one chip per MusicSource value, in declaration order, and the selected
                // chip is the one equal to currentSource. A tap clears the results, resets paging
                // to page 1 with more pages assumed, and then re-runs the query only when it is
                // not blank. A blank query therefore just leaves an empty list, which shows the
                // hint.
                MusicSource.values().forEach { source ->
                    FilterChip(
                        selected = currentSource.value == source,
                        onClick = {
                            vibrate(context, hapticEnabled)
                            currentSource.value = source
                            songList.value = emptyList()
                            searchPage.intValue = 1
                            hasMoreSearch.value = true
                            if (searchQuery.value.isNotBlank()) executeSearch(searchQuery.value)
                        },
                        label = { Text(source.toString()) },
                    )
                }
            }
            
            // Typing only updates the query, and a search runs on submit. Emptying the field also
            // clears the results, which makes the empty-state check below choose the hint instead
            // of the not-found message.
            GlassSearchBar(
                query = searchQuery.value,
                onQueryChange = { 
                    searchQuery.value = it
                    if (it.isEmpty()) songList.value = emptyList()
                },
                onSearch = { executeSearch(searchQuery.value) },
                isLoading = isSearching.value
            )
            }
        }
        
        // weight(1f) gives the body all height left under the header and search area, so the lazy
        // lists inside get a bounded height to scroll in.
        Box(
            modifier = Modifier.weight(1f).padding(top = 16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            if (currentTab.value == MainTab.LOCAL) {
                // The local screen supplies its own list and index. Note the swapped argument
                // order when forwarding them to startPlaylist(list, index, true).
                LocalMusicScreen(
                    activeSongId = currentSong.value?.id,
                    isPlaying = isPlaying.value,
                    onPlaySong = { index, list ->
                        startPlaylist(list, index, true)
                    }
                )
            } else {
                // This picks the rows to show for the tab. LOCAL is handled above, so the else
                // branch is never taken here and only makes the when exhaustive.
                val displayList = when (currentTab.value) {
                    MainTab.DISCOVER -> songList.value
                    MainTab.FAVORITES -> if (currentPlaylistId.value == "favorites") {
                        favoriteList.value
                    } else {
                        importedPlaylists.value.find { it.id == currentPlaylistId.value }?.songs ?: emptyList()
                    }
                    MainTab.HISTORY -> historyList.value
                    else -> emptyList()
                }
                // The drag handler is given this State instead of the list itself, so reading its
                // value during a gesture sees the list from the latest composition and not the one
                // captured when the handler was built.
                val currentDisplayListState = rememberUpdatedState(displayList)
                Column {
                    // On the favorites tab a horizontally scrolling chip row chooses between the
                    // favorites list and each imported playlist.
                    if (currentTab.value == MainTab.FAVORITES) {
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The selected chip is filled with the primary container color and has
                            // a transparent border. An unselected chip is transparent and has a
                            // faint outline, so both keep the same 1dp border width and do not
                            // shift when selected.
                            val isFavoritesSelected = currentPlaylistId.value == "favorites"
                            val favoritesBorderColor = if (isFavoritesSelected) Color.Transparent else MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
                            val favoritesContainerColor = if (isFavoritesSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
                            val favoritesContentColor = if (isFavoritesSelected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
                            Surface(
                                modifier = Modifier
                                    .height(32.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        vibrate(context, hapticEnabled)
                                        // Setting the sentinel id switches displayList, the
                                        // subtitle, the list state and the paging footer to the
                                        // favorites list on the next recomposition.
                                        currentPlaylistId.value = "favorites"
                                    },
                                shape = RoundedCornerShape(8.dp),
                                color = favoritesContainerColor,
                                border = BorderStroke(1.dp, favoritesBorderColor)
                            ) {
                                Box(modifier = Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                                    Text(
                                        "我的收藏",
                                        color = favoritesContentColor,
                                        style = MaterialTheme.typography.labelMedium,
                                        fontWeight = if (isFavoritesSelected) FontWeight.Bold else FontWeight.Normal
                                    )
                                }
                            }
                            // A tap on a playlist chip selects it by id. A long press does not
                            // delete anything here; it records the playlist and opens the
                            // confirmation dialog, which is handled elsewhere.
                            importedPlaylists.value.forEach { playlist ->
                                val isSelected = currentPlaylistId.value == playlist.id
                                val borderColor = if (isSelected) Color.Transparent else MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
                                val containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
                                val contentColor = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
                                // combinedClickable is needed instead of clickable so that one
                                // chip can tell a tap from a long press.
                                Surface(
                                    modifier = Modifier
                                        .height(32.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .combinedClickable(
                                            onLongClick = {
                                                vibrate(context, hapticEnabled)
                                                playlistToDelete.value = playlist
                                                showDeletePlaylistDialog.value = true
                                            },
                                            onClick = {
                                                vibrate(context, hapticEnabled)
                                                currentPlaylistId.value = playlist.id
                                            }
                                        ),
                                    shape = RoundedCornerShape(8.dp),
                                    color = containerColor,
                                    border = BorderStroke(1.dp, borderColor)
                                ) {
                                    Box(modifier = Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                                        Text(
                                            playlist.info?.title ?: "歌单",
                                            color = contentColor,
                                            style = MaterialTheme.typography.labelMedium,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                            maxLines = 1
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // An empty list leads to one of three views. Discover with no query and no
                    // search running shows a hint. Discover with a search running shows a spinner.
                    // Every other empty case, including discover with a query that returned
                    // nothing, shows an icon and a message.
                    if (displayList.isEmpty()) {
                        // The hint sits in a LazyColumn with the same 200dp bottom padding as the
                        // song lists.
                        if (currentTab.value == MainTab.DISCOVER && searchQuery.value.isEmpty() && !isSearching.value) {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 24.dp),
                                contentPadding = PaddingValues(bottom = 200.dp)
                            ) {
                                item {
                                    Text(
                                        "尝试搜索你喜欢的歌手或歌曲",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f)
                                    )
                                }
                            }
                        } else if (currentTab.value == MainTab.DISCOVER && isSearching.value) {
                            // The 180dp bottom padding centers the spinner in the remaining space
                            // minus 180dp, so it sits 90dp above the Box's true middle.
                            Box(
                                modifier = Modifier.fillMaxSize().padding(bottom = 180.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    color = MaterialTheme.colorScheme.primary,
                                    strokeWidth = 3.dp
                                )
                            }
                        } else {
                            // weight(1f) lets this column take the rest of the body's height, so
                            // Arrangement.Center centers the icon and text vertically, lifted by
                            // the bottom padding.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .padding(bottom = 180.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // LOCAL never reaches here, so the else icon only completes the
                                // when.
                                Icon(
                                    imageVector = when (currentTab.value) {
                                        MainTab.DISCOVER -> Icons.Rounded.SearchOff
                                        MainTab.FAVORITES -> Icons.Rounded.FavoriteBorder
                                        MainTab.HISTORY -> Icons.Rounded.History
                                        else -> Icons.Rounded.LibraryMusic
                                    },
                                    contentDescription = null, 
                                    modifier = Modifier.size(64.dp).alpha(0.2f),
                                    tint = MaterialTheme.colorScheme.onBackground
                                )
                                Spacer(Modifier.height(16.dp))
                                // The favorites message depends on whether the favorites list or
                                // an imported playlist is open. The empty else text is only needed
                                // for exhaustiveness.
                                Text(
                                    when (currentTab.value) {
                                        MainTab.DISCOVER -> "未找到相关歌曲，换个词试试吧"
                                        MainTab.FAVORITES -> if (currentPlaylistId.value == "favorites") "暂无收藏歌曲" else "歌单为空"
                                        MainTab.HISTORY -> "暂无历史记录"
                                        else -> ""
                                    },
                                    color = Color.Gray,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    } else {
                        // Each view keeps its own LazyListState, so switching tabs restores its
                        // scroll position. All imported playlists share one state, so switching
                        // between two of them keeps the previous one's offset.
                        val listState = when (currentTab.value) {
                            MainTab.DISCOVER -> discoverListState
                            MainTab.FAVORITES -> if (currentPlaylistId.value == "favorites") favoritesListState else importedPlaylistListState
                            else -> historyListState
                        }
                        // The 200dp bottom content padding lets the last rows scroll above the
                        // lower part of the screen.
                        LazyColumn(
                            modifier = Modifier.padding(horizontal = 16.dp).weight(1f),
                            state = listState,
                            contentPadding = PaddingValues(bottom = 200.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Keys join the song id with the number of earlier rows holding the
                            // same song, so a list holding the same song twice still gets unique
                            // keys, and a row being dragged keeps its key, and its gesture, as it
                            // moves.
                            itemsIndexed(displayList, key = { index, item -> "${item.id}_${displayList.subList(0, index).count { it.id == item.id }}" }) { index, song ->
                                Box(
                                    Modifier
                                        .graphicsLayer(DragLayerStyle(draggingItemIndex.value == index, draggingItemOffset))
                                        .pointerInput(
                                            currentTab.value,
                                            currentPlaylistId.value,
                                            DragGestureHandler(
                                                currentTab, currentDisplayListState, song, draggingItemIndex, draggingItemOffset, context,
                                                hapticEnabled, currentPlaylistId, favoriteList, importedPlaylists, currentSong,
                                                currentPlaylist, historyList, favoritesListState, importedPlaylistListState, historyListState
                                            )
                                        )
                                ) {
                                // isActive marks the current song even while paused, while
                                // isPlaying also needs the global playing flag. isFavorite matches
                                // by id against favorites, so a song in an imported playlist also
                                // shows as a favorite when its id is in favorites.
                                SongCardItem(
                                    song = song,
                                    isList = true,
                                    isPlaying = currentSong.value?.id == song.id && isPlaying.value,
                                    isFavorite = favoriteList.value.any { it.id == song.id },
                                    onToggleFavorite = if (currentTab.value == MainTab.FAVORITES) {
                                        // On the favorites tab the action is built with the open
                                        // playlist id and the imported playlists as well as the
                                        // toggle callback. Other tabs just toggle the song through
                                        // onToggleFavorite.
                                        RemoveOrToggleFavoriteAction(onToggleFavorite, song, context, currentPlaylistId, importedPlaylists)
                                    } else {
                                        { onToggleFavorite(song) }
                                    },
                                    onClick = {
                                        when (currentTab.value) {
                                            // On discover, songList is the same list as
                                            // displayList, so the row index points at the tapped
                                            // song.
                                            MainTab.DISCOVER -> startPlaylist(songList.value, index, true)
                                            // The list is looked up again at tap time and the song
                                            // is found by id instead of by row index, so the right
                                            // song plays even if the list was reordered since
                                            // composition. If the song is no longer there,
                                            // indexOfFirst returns -1 and nothing plays. With
                                            // duplicates, tapping the second copy of a song at
                                            // rows 2 and 7 starts at row 2.
                                            MainTab.FAVORITES -> {
                                                val currentList = if (currentPlaylistId.value == "favorites") {
                                                    favoriteList.value
                                                } else {
                                                    importedPlaylists.value.find { it.id == currentPlaylistId.value }?.songs ?: emptyList()
                                                }
                                                val newIndex = currentList.indexOfFirst { it.id == song.id }
                                                if (newIndex != -1) {
                                                    startPlaylist(currentList, newIndex, true)
                                                }
                                            }
                                            else -> startPlaylist(displayList, index, true)
                                        }
                                    },
                                    onPlayMv = PlayMvAction(song, onPlayMv, loadingSongId),
                                    isActive = currentSong.value?.id == song.id,
                                    isLoading = loadingSongId.value == song.id,
                                    isMvLoading = isMvLoading.value && loadingSongId.value == song.id
                                )
                                }
                            }

                            // The discover footer is the last item, so LazyColumn composes it only
                            // when the list is scrolled close enough to its end. Composing it is
                            // what starts the next page load.
                            if (currentTab.value == MainTab.DISCOVER && displayList.isNotEmpty()) {
                                item {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(16.dp), 
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // Composed when the list is scrolled to its end: the next page loads.
                                        LaunchedEffect(displayList.size) {
                                            // The effect reruns each time the list grows, so while
                                            // the footer stays visible, pages keep loading until
                                            // hasMoreSearch turns false. The load runs in the
                                            // caller's scope, so it is not cancelled if the footer
                                            // scrolls away first. The loading flag stops a second
                                            // load from starting while one is running.
                                            if (hasMoreSearch.value && !isLoadingMoreSearch.value) scope.launch {
                                                try {
                                                    // loadMoreSearchSongs gets the query, source, page
                                                    // counter and result states, and the appending and
                                                    // paging updates happen inside it.
                                                    loadMoreSearchSongs(context, isLoadingMoreSearch, searchPage, apiRepo, searchQuery, currentSource, songList, hasMoreSearch)
                                                } catch (e: Exception) {
                                                    // On failure the loading flag is cleared and
                                                    // hasMoreSearch stays as it was. Because the list
                                                    // size did not change, the effect does not rerun
                                                    // until the footer leaves and re-enters composition,
                                                    // for example after scrolling away and back.
                                                    isLoadingMoreSearch.value = false
                                                    Toast.makeText(context, "加载失败，请检查网络", Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                        }
                                        // The footer shows a spinner while a page is loading, a
                                        // prompt while more pages are expected, and nothing once
                                        // paging has finished.
                                        if (isLoadingMoreSearch.value) CircularProgressIndicator()
                                        else if (hasMoreSearch.value) Text(
                                            "上拉加载更多...",
                                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f)
                                        )
                                    }
                                }
                            }

                            // The imported-playlist footer is shown only when an imported playlist
                            // is open, and it works the same way as the discover footer.
                            if (currentTab.value == MainTab.FAVORITES && currentPlaylistId.value != "favorites" && displayList.isNotEmpty()) {
                                item {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(16.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The next page of the open playlist is appended (songs it already holds are
                                        // skipped) and saved.
                                        LaunchedEffect(currentPlaylistId.value, displayList.size) {
                                            // The id is captured before launching, so the page is
                                            // merged into the playlist that was open when the
                                            // request started even if the user switches playlists
                                            // during the load.
                                            val playlistId = currentPlaylistId.value
                                            if (hasMorePlaylist.value && !isLoadingMorePlaylist.value) scope.launch {
                                                // The flag is set inside the launched coroutine, so
                                                // the guard above only blocks loads that start after
                                                // this coroutine has begun running.
                                                isLoadingMorePlaylist.value = true
                                                try {
                                                    // The request runs on the IO dispatcher, using the
                                                    // number of rows already shown as its offset. It
                                                    // returns a page and the playlist's total song
                                                    // count.
                                                    val (page, total) = withContext(Dispatchers.IO) { apiRepo.getPlaylistPage(playlistId, displayList.size) }
                                                    // Only the matching playlist is replaced, with a
                                                    // copy whose songs gain the new ones whose ids it
                                                    // does not already hold. For example, with 30 songs
                                                    // held and a 30-song page that repeats 2 of them, 28
                                                    // are appended and the playlist holds 58.
                                                    importedPlaylists.value = importedPlaylists.value.map { playlist ->
                                                        if (playlist.id != playlistId) playlist
                                                        else playlist.copy(songs = playlist.songs + page.songs.filter { new -> playlist.songs.none { it.id == new.id } })
                                                    }
                                                    // The whole updated playlist collection is saved
                                                    // after every page, so songs loaded so far are kept
                                                    // on disk.
                                                    DataManager.saveImportedPlaylists(context, importedPlaylists.value)
                                                    // Paging continues only if the page was not empty
                                                    // and the rows shown plus the page size are still
                                                    // below the total. With 30 shown, a 30-song page and
                                                    // a total of 100, 60 < 100 keeps it true, while a
                                                    // total of 60 ends it. An empty page always stops
                                                    // paging.
                                                    hasMorePlaylist.value = page.songs.isNotEmpty() && displayList.size + page.songs.size < total
                                                } catch (e: Exception) {
                                                    // A failure leaves hasMorePlaylist unchanged, and
                                                    // the finally block clears the loading flag whether
                                                    // the page loaded or not.
                                                    Toast.makeText(context, "加载失败，请检查网络", Toast.LENGTH_SHORT).show()
                                                } finally {
                                                    isLoadingMorePlaylist.value = false
                                                }
                                            }
                                        }
                                        // This uses the same footer display as discover: a spinner
                                        // while loading, a prompt while more songs are expected,
                                        // and nothing once the playlist is fully loaded.
                                        if (isLoadingMorePlaylist.value) CircularProgressIndicator()
                                        else if (hasMorePlaylist.value) Text(
                                            "上拉显示更多歌曲...",
                                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

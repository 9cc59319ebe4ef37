/*
 * Loads the next page of search results and appends it to the song list. The network call runs on
 * the IO dispatcher, and isLoadingMoreSearch stays true while it runs. The page counter advances
 * only when a page is accepted. Otherwise hasMoreSearch is cleared and a toast is shown.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadMoreSearchSongs(
    context: Context,
    isLoadingMoreSearch: MutableState<Boolean>,
    searchPage: MutableIntState,
    apiRepo: ApiRepository,
    searchQuery: MutableState<String>,
    currentSource: MutableState<MusicSource>,
    songList: MutableState<List<SongItem>>,
    hasMoreSearch: MutableState<Boolean>
) {
    isLoadingMoreSearch.value = true
    val nextPage = searchPage.intValue + 1
    val newSongs = withContext(Dispatchers.IO) { apiRepo.searchSongs(searchQuery.value, nextPage, currentSource.value) }
    // Songs are compared by id, so entries the list already holds are dropped from the new page.
    val currentIds = songList.value.map { it.id }.toSet()
    val uniqueNewSongs = newSongs.filter { !currentIds.contains(it.id) }
    
    // Treat a page made up mostly of already-listed songs as the end of the results
    if (
        newSongs.isNotEmpty()
        && uniqueNewSongs.size > (newSongs.size / 2)
        ) {
        songList.value = songList.value + uniqueNewSongs
        // The page number is committed only here, so a rejected page is never counted.
        searchPage.intValue = nextPage
    } else {
        hasMoreSearch.value = false
        Toast.makeText(context, "我也是有底线的", Toast.LENGTH_SHORT).show()
    }
    isLoadingMoreSearch.value = false
}

/*
 * Tests favourites, drag reordering, imported playlists, backup and history through the UI. Each
 * test seeds or builds state by tapping, then checks both the screen and DataManager. Drags use
 * dragDown, and the file chooser is answered with pick.
 */
package com.example.mycompose.ammusic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Favourites, drag reorder, imported playlists, backup and restore, and history. */
@RunWith(RobolectricTestRunner::class)
class CollectionTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val songs = listOf(song(101, "晴光记"), song(102, "风起时"), song(103, "雨巷信"))

    private fun ids(list: List<SongItem>) = list.map { it.id }

    /** Long-presses the row of `title`, then drags it down by one row and a half, a frame between steps. */
    private fun dragDown(title: String) {
        val row = compose.onAllNodesWithText(title)[0]
        // Six moves of a quarter row each add up to 1.5 rows. A 120 px row gives 30 px steps and
        // 180 px in all, past one neighbour's midpoint but not two.
        val step = row.fetchSemanticsNode().size.height / 4f
        row.performTouchInput { down(centerLeft + Offset(24f, 0f)) }
        // Holding for 1 000 ms of the test clock turns the press into a long press before any
        // move.
        compose.mainClock.advanceTimeBy(1_000)
        repeat(6) { compose.onRoot().performTouchInput { moveBy(Offset(0f, step)) } }
        compose.onRoot().performTouchInput { up() }
    }

    @Test
    fun favoritesFromACardAndThePlayerStayAfterARestart() {
        val scenario = launchApp()
        compose.search("周晴")
        compose.waitForText("晴光记")
        // The first heart belongs to the top result, so song 101 is favourited from its card.
        compose.onAllNodesWithContentDescription("收藏")[0].performClick()
        compose.tapText("风起时")
        compose.waitForUri(scenario, "/audio/102.wav")
        // The last node with this title is clicked, which opens the player whose favourite button
        // is used next.
        compose.onAllNodesWithText("风起时").fetchSemanticsNodes().size.let { compose.onAllNodesWithText("风起时")[it - 1].performClick() }
        compose.playerButton(PlayerButton.FAVORITE).performClick()
        // The newest favourite comes first: 102 from the player, then 101 from the card.
        assertEquals(listOf(102L, 101L), ids(DataManager.getFavorites(context)))
        scenario.recreate()
        compose.onNodeWithText("收藏").performClick()
        compose.onNodeWithText("共 2 首歌曲").assertExists()
        compose.onNodeWithText("晴光记").assertExists()
    }

    @Test
    fun dragPastHalfARowSwapsAndSavesTheOrder() {
        val scenario = launchApp {
            DataManager.saveFavorites(context, songs)
            songs.forEach { DataManager.addToHistory(context, it) }
            DataManager.saveLastState(context, songs[0], songs, false)
        }
        compose.onNodeWithText("收藏").performClick()
        // Favourites start as [101, 102, 103]. Moving 101 down 1.5 rows passes only 102, giving
        // [102, 101, 103].
        dragDown("晴光记")
        assertEquals(listOf(102L, 101L, 103L), ids(DataManager.getFavorites(context)))
        // The playing song was in the list, so the queue follows the new order.
        compose.onAllNodesWithText("晴光记")[1].performClick()
        // From 101 the next song must now be 103, its neighbour in the reordered list.
        compose.playerButton(PlayerButton.NEXT).performClick()
        compose.waitForUri(scenario, "/audio/103.wav")
        compose.playerButton(PlayerButton.BACK).performClick()
        compose.onNodeWithText("历史").performClick()
        // History was added as 101, 102, 103 and lists newest first as [103, 102, 101]. Dragging
        // 103 down one place gives [102, 103, 101].
        dragDown("雨巷信")
        assertEquals(listOf(102L, 103L, 101L), ids(DataManager.getHistorySongs(context)))
    }

    @Test
    fun importedPlaylistPagesLosesASongAndIsDeleted() {
        launchApp()
        compose.onNodeWithText("收藏").performClick()
        compose.onNodeWithContentDescription("Import Playlist").performClick()
        compose.onNodeWithText("导入").performClick()
        // Importing with an empty ID only shows the prompt toast and adds nothing.
        compose.waitForToast("请输入歌单 ID")
        compose.onNode(hasSetTextAction()).performTextInput("8001")
        compose.onNodeWithText("导入").performClick()
        compose.waitForText("晴天歌单 (10首)")
        // Reaching index 10 past the first ten songs loads the next page, taking the playlist from
        // 10 to 13 on screen and in storage.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(10)
        compose.waitForText("晴天歌单 (13首)")
        assertEquals(13, DataManager.getImportedPlaylists(context).single().songs.size)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Toggling the heart of the first playlist song takes it out of the imported playlist: 13
        // becomes 12.
        compose.onAllNodesWithContentDescription("收藏")[0].performClick()
        compose.onNodeWithText("晴天歌单 (12首)").assertExists()
        assertEquals(12, DataManager.getImportedPlaylists(context).single().songs.size)
        // A long press on the playlist title offers delete, which leaves no songs and no stored
        // playlist.
        compose.onNodeWithText("晴天歌单").performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("共 0 首歌曲").assertExists()
        assertTrue(DataManager.getImportedPlaylists(context).isEmpty())
    }

    @Test
    fun backupRestoresAndABrokenFileChangesNothing() {
        val playlist = ImportedPlaylist("8002", PlaylistInfo("夜听"), songs.take(1))
        val scenario = launchApp {
            DataManager.saveFavorites(context, songs.take(2))
            DataManager.saveImportedPlaylists(context, listOf(playlist))
        }
        val backup = File(context.cacheDir, "backup.json")
        compose.onNodeWithText("收藏").performClick()
        compose.onNodeWithContentDescription("Backup").performClick()
        pick(scenario, backup)
        compose.waitForToast("备份成功")
        // Un-favouriting the first card leaves only 102, so the restore has a change to undo.
        compose.onAllNodesWithContentDescription("取消收藏")[0].performClick()
        assertEquals(listOf(102L), ids(DataManager.getFavorites(context)))
        compose.onNodeWithContentDescription("Restore").performClick()
        pick(scenario, backup)
        compose.waitForToast("恢复成功")
        assertEquals(listOf(101L, 102L), ids(DataManager.getFavorites(context)))
        // Restore brings back the favourites in their saved order and an equal imported playlist.
        assertEquals(listOf(playlist), DataManager.getImportedPlaylists(context))
        // Cut-off JSON must fail to restore and leave the favourites as the last good restore set
        // them.
        val broken = File(context.cacheDir, "broken.json").apply { writeText("{\"favorites\": [") }
        compose.onNodeWithContentDescription("Restore").performClick()
        pick(scenario, broken)
        compose.waitForToast("恢复失败：无法读取备份文件")
        assertEquals(listOf(101L, 102L), ids(DataManager.getFavorites(context)))
    }

    @Test
    fun historyListsPlayedSongsClearsAndAutoClears() {
        val scenario = launchApp { songs.take(2).forEach { DataManager.addToHistory(context, it) } }
        compose.onNodeWithText("历史").performClick()
        compose.onNodeWithText("晴光记").assertExists()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("清除播放历史").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("暂无历史记录").assertExists()
        // A song is added and auto-clear is enabled before the restart. The empty history
        // afterwards shows the clear runs at start.
        DataManager.addToHistory(context, songs[2])
        DataManager.putSetting(context, "auto_clear_history", true)
        scenario.recreate()
        compose.onNodeWithText("历史").performClick()
        compose.onNodeWithText("暂无历史记录").assertExists()
    }
}

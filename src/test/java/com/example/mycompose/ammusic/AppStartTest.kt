/*
 * Drives the app through Compose UI checks under Robolectric. Each test launches the activity,
 * sometimes after seeding DataManager with a last song and queue. It then acts on visible text and
 * content descriptions. Results are checked on screen and against what DataManager or the Media3
 * player holds. Launches with a seeded last song start with a now-playing bar, so tests can open
 * the full player by tapping the song title.
 */
package com.example.mycompose.ammusic

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import java.io.File
import java.net.URI
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start, search, play, the full player, lyrics, equalizer, settings and resume. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Ids 101 to 103 show up in the played links as /audio/101.wav and so on, which is how the
     * tests tell which song the player has loaded.
     */
    private val queue = listOf(song(101, "晴光记"), song(102, "风起时"), song(103, "雨巷信"))

    /**
     * The song at index is saved as the last song together with the whole queue, before launch, so
     * next and previous have neighbours. Index 1 starts in the middle of the queue.
     */
    private fun launchWithLastSong(index: Int = 0) = launchApp { DataManager.saveLastState(context, queue[index], queue, false) }

    @Test
    fun tabsSwitchAndSettingsOpen() {
        launchApp()
        // Each tab label is paired with the page title it must reveal. The title is looked up with
        // [0] because it may appear in more than one node.
        for ((tab, title) in listOf("收藏" to "我的收藏", "本地" to "本地音乐", "历史" to "播放历史", "发现" to "发现音乐")) {
            compose.onNodeWithText(tab).performClick()
            compose.onAllNodesWithText(title)[0].assertExists()
        }
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("设置").assertExists()
    }

    @Test
    fun searchShowsResultsOfTheChosenSource() {
        launchApp()
        compose.onNodeWithText("尝试搜索你喜欢的歌手或歌曲").assertExists()
        compose.search("周晴")
        compose.waitForText("晴光记")
        // Switching source must replace the list: the other source's song appears and the first
        // source's result is gone.
        compose.onNodeWithText("QQ").performClick()
        compose.waitForText("晴空信号")
        compose.onNodeWithText("晴光记").assertDoesNotExist()
        compose.search("没有这首")
        compose.waitForText("未找到相关歌曲，换个词试试吧")
    }

    @Test
    fun scrollingToTheFooterLoadsTheNextPageUntilTheEnd() {
        launchApp()
        compose.search("周晴")
        compose.waitForText("晴光记")
        // The results list is found as the node that offers scroll-to-index. Scrolling to 10 and
        // then to 20 each brings in a further page, named by a song from it. Index 23 reaches the
        // footer once nothing more comes, which raises the end toast.
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToIndex(10)
        compose.waitForText("微光课")
        list.performScrollToIndex(20)
        compose.waitForText("半夏花")
        list.performScrollToIndex(23)
        compose.waitForToast("我也是有底线的")
    }

    @Test
    fun tappingAResultPlaysItsLink() {
        val scenario = launchApp()
        compose.search("周晴")
        compose.waitForText("晴光记")
        compose.tapText("晴光记")
        // Only the port is taken from Stub.url, so the link must use the loopback host with the
        // song's id in its path.
        compose.waitForUri(scenario, "://127.0.0.1:${Stub.url.substringAfterLast(':')}/audio/101.wav")
        // The scheme is checked separately because the expected string above leaves it out.
        assertEquals("https", scenario.player.currentMediaItem!!.localConfiguration!!.uri.scheme)
        // One play leaves exactly one history entry and makes the song the saved last state.
        assertEquals(101L, DataManager.getHistorySongs(context).single().id)
        assertEquals(101L, DataManager.getLastState(context)!!.song.id)
        assertEquals(2, compose.onAllNodesWithText("晴光记").fetchSemanticsNodes().size) // the card and the now-playing bar
    }

    @Test
    fun fullPlayerSkipsRepeatsFavoritesAndGoesBack() {
        val scenario = launchWithLastSong()
        compose.onNodeWithText("晴光记").performClick()
        compose.onNodeWithText("正在播放").assertExists()
        compose.playerButton(PlayerButton.NEXT).performClick()
        compose.waitForUri(scenario, "/audio/102.wav")
        compose.playerButton(PlayerButton.PREV).performClick()
        compose.waitForUri(scenario, "/audio/101.wav")
        // Two presses must land on REPEAT_MODE_ONE. The icon's description, the live player and
        // the saved setting must all agree on it.
        compose.playerButton(PlayerButton.REPEAT).performClick()
        compose.playerButton(PlayerButton.REPEAT).performClick()
        compose.onNodeWithContentDescription("Repeat ${Player.REPEAT_MODE_ONE}").assertExists()
        assertEquals(Player.REPEAT_MODE_ONE, scenario.player.repeatMode)
        assertEquals(Player.REPEAT_MODE_ONE, DataManager.getRepeatMode(context))
        // Favouriting from the player stores the current song, which is 101 again after the skip
        // back.
        compose.playerButton(PlayerButton.FAVORITE).performClick()
        assertEquals(listOf(101L), DataManager.getFavorites(context).map { it.id })
        compose.playerButton(PlayerButton.BACK).performClick()
        compose.onNodeWithText("发现音乐").assertExists()
    }

    /**
     * Counts nodes in the unmerged tree, where each separately drawn copy of a lyric line is its
     * own node.
     */
    private fun drawnTimes(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().size

    @Test
    fun lyricsFollowThePositionAndATapSeeks() {
        val scenario = launchWithLastSong()
        compose.onNodeWithText("晴光记").performClick()
        compose.playerButton(PlayerButton.PLAY).performClick()
        compose.waitForUri(scenario, "/audio/101.wav")
        compose.playerButton(PlayerButton.COVER).performClick()
        compose.waitForText("晨光落窗台")
        compose.onNodeWithText("Morning light").assertExists()
        // The active line is drawn twice: its dim text and the word fill over it.
        assertEquals(2, drawnTimes("晨光落窗台"))
        // Tapping a line seeks to that line's start, 15 000 ms here. The word fill then moves
        // there, and the old line drops back to one drawn copy.
        compose.onNodeWithText("走过长街").performClick()
        compose.await { scenario.player.currentPosition == 15_000L }
        compose.await { drawnTimes("走过长街") == 2 }
        assertEquals(1, drawnTimes("晨光落窗台"))
    }

    @Test
    @Config(shadows = [BandsEqualizerShadow::class])
    fun equalizerShowsBandsThatMove() {
        launchWithLastSong()
        compose.onNodeWithText("晴光记").performClick()
        compose.playerButton(PlayerButton.EQUALIZER).performClick()
        compose.onNodeWithText("均衡器").assertExists()
        // SetProgress sets band 0 to 600 and the label shows 6.0 dB, so the value is read as
        // hundredths of a decibel (600 / 100 = 6.0).
        compose.onNodeWithContentDescription("band 0").performSemanticsAction(SemanticsActions.SetProgress) { it(600f) }
        compose.onNodeWithText("6.0 dB", substring = true).assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("正在播放").assertExists()
    }

    @Test
    fun settingsAreSavedAndReadBackAfterARestart() {
        val scenario = launchApp()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("主题模式").performClick()
        compose.onNodeWithText("深色模式").performClick()
        compose.onNodeWithText("歌词对齐方式").performClick()
        compose.onNodeWithText("居中对齐").performClick()
        // Dynamic colour, haptics, custom background, Monet buttons, lyric blur, auto-clear history.
        val switches = compose.onAllNodes(isToggleable())
        // Each switch's state is recorded first, so every one can be checked as flipped after the
        // restart whatever its default was.
        val before = List(6) { switches[it].fetchSemanticsNode().config[SemanticsProperties.ToggleableState] }
        repeat(6) { switches[it].performSemanticsAction(SemanticsActions.OnClick) }
        // recreate rebuilds the activity, so everything checked afterwards must have been saved.
        scenario.recreate()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("深色模式").assertExists()
        compose.onNodeWithText("居中对齐").assertExists()
        repeat(6) { assertNotEquals(before[it], switches[it].fetchSemanticsNode().config[SemanticsProperties.ToggleableState]) }
        // Haptics is the second switch. Its saved value reads false despite a true default, so
        // turning it off was written.
        assertEquals(false, DataManager.getSetting(context, "haptic", true))
        compose.onNodeWithText("选择自定义背景图片").performScrollTo().performClick()
        // The picked file gets three known bytes. The saved setting must be a file URI whose
        // contents match them.
        pick(scenario, File(context.cacheDir, "picked.png").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        compose.onNodeWithText("背景模糊").assertExists()
        val saved = DataManager.getSetting(context, "player_background_uri", "")
        assertArrayEquals(byteArrayOf(1, 2, 3), File(URI(saved)).readBytes())
        // Clearing the background removes the blur row and empties the saved URI.
        compose.onNodeWithText("清除自定义背景").performScrollTo().performClick()
        compose.onNodeWithText("背景模糊").assertDoesNotExist()
        assertEquals("", DataManager.getSetting(context, "player_background_uri", "x"))
    }

    @Test
    fun theLastSongComesBackAndPlayStartsIt() {
        // Index 1 makes the second song the one restored at start.
        val scenario = launchWithLastSong(1)
        compose.onNodeWithText("风起时").performClick()
        compose.playerButton(PlayerButton.NEXT).assertExists()
        compose.playerButton(PlayerButton.PLAY).performClick()
        compose.waitForUri(scenario, "/audio/102.wav")
        compose.playerButton(PlayerButton.COVER).performClick()
        // The restored song's own lyrics load once play starts it.
        compose.waitForText("云散")
    }
}

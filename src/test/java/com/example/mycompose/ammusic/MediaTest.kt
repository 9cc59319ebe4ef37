/*
 * Covers local music, downloads, the notice and MV. TestMediaStore serves the device's audio list
 * from files set by a test. deadUrl gives a server address that refuses connections. Each test
 * launches the app, acts through the UI, and checks toasts, the played URI and saved state.
 */
package com.example.mycompose.ammusic

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Stands in for the device's media store: one row per file in [files], title from its name. */
class TestMediaStore : ContentProvider() {
    override fun onCreate() = true
    /**
     * Each row holds id i + 1, the file name without extension, a fixed artist and the path.
     * MatrixCursor.addRow throws unless the projection has exactly four columns, and the values
     * follow that order.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply { files.forEachIndexed { i, file -> addRow(arrayOf(i + 1L, file.nameWithoutExtension, "本地歌手", file.path)) } }
    /**
     * Writes change nothing: insert returns null, and delete and update report 0 rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /**
     * Shared by every instance and test. It must be set before the provider is registered.
     */
    companion object { var files = emptyList<File>() }
}

/** Local music, downloads, the notice and MV. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Binds a free port and closes it at once, so the URL points where nothing listens. A new port
     * is taken on each read.
     */
    private val deadUrl get() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    private fun openSettingsRow(row: String) {
        compose.onNodeWithContentDescription("Settings").performClick()
        // Rows are scrolled into view first because the settings list can run past the screen.
        compose.onNodeWithText(row).performScrollTo().performClick()
    }

    @Test
    fun localSongsPlayFromTheirFilesWithTheirLyrics() {
        val dir = File(context.filesDir, "Music").apply { mkdirs() }
        val song = File(dir, "晨曦.wav").apply { writeBytes(ByteArray(64)) }
        // The .lrc with the same base name as the audio file supplies the lyrics checked at the
        // end.
        File(dir, "晨曦.lrc").writeText("[00:00.00]本地的歌词")
        // The .mp3 is listed but never written, so tapping it must fail with a toast.
        TestMediaStore.files = listOf(song, File(dir, "丢失.mp3"))
        Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        // Reading the media store needs READ_MEDIA_AUDIO granted.
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val scenario = launchApp()
        compose.onNodeWithText("本地").performClick()
        compose.waitForText("丢失")
        compose.tapText("丢失")
        compose.waitForToast("本地文件不存在或已损坏")
        compose.tapText("晨曦")
        compose.waitForUri(scenario, Uri.fromFile(song).toString())
        assertTrue(DataManager.getLastState(context)!!.isLocal)
        // The last node with the title opens the player.
        compose.onAllNodesWithText("晨曦").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        compose.playerButton(PlayerButton.COVER).performClick()
        compose.onNodeWithText("本地的歌词").assertExists()
    }

    @Test
    fun aDownloadedSongPlaysFromItsFileAndIsDeleted() {
        val song = song(101, "晴光记")
        // use closes this first run before the relaunch against deadUrl, where the song can only
        // play from its downloaded file.
        launchApp { DataManager.saveLastState(context, song, listOf(song), false) }.use {
            compose.onNodeWithText("晴光记").performClick()
            compose.playerButton(PlayerButton.DOWNLOAD).performClick()
            compose.waitForToast("下载完成：晴光记")
            compose.playerButton(PlayerButton.DOWNLOAD).performClick()
            compose.waitForToast("歌曲已下载")
        }
        val file = DownloadHelper.getDownloadedFile(context, song)!!
        // The stored download must be exactly 32 044 bytes.
        assertEquals(32_044L, file.length())
        val scenario = launchApp(deadUrl)
        openSettingsRow("下载管理")
        compose.tapText("晴光记")
        compose.waitForUri(scenario, Uri.fromFile(file).toString())
        // Deleting removes both the file and its download record.
        compose.onNodeWithContentDescription("删除").performClick()
        compose.onNodeWithText("暂无下载歌曲").assertExists()
        assertFalse(file.exists())
        assertTrue(DataManager.getDownloads(context).isEmpty())
    }

    @Test
    fun noticeOpensIsKeptAndAFailureSaysSo() {
        launchApp().use {
            openSettingsRow("系统公告")
            compose.waitForText("本地测试服务，数据仅供调试。")
            compose.onNodeWithText("关闭").performClick()
            compose.onNodeWithText("本地测试服务，数据仅供调试。").assertDoesNotExist()
            // After closing, this button shows the same notice again.
            compose.onNodeWithText("查看最新公告").performClick()
            compose.onNodeWithText("本地测试服务，数据仅供调试。").assertExists()
        }
        // With no server answering, asking for the notice shows the failure toast.
        launchApp(deadUrl)
        openSettingsRow("系统公告")
        compose.waitForToast("获取公告失败")
    }

    @Test
    fun mvButtonOpensTheVideoLink() {
        val scenario = launchApp()
        compose.search("周晴")
        compose.waitForText("晴光记")
        compose.onNodeWithContentDescription("MV").performClick()
        var started: Intent? = null
        // nextStartedActivity is read on the main thread and consumes the intent, so it is kept in
        // started. await repeats until one appears.
        compose.await { scenario.onActivity { started = shadowOf(it).nextStartedActivity }; started != null }
        val intent = started!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("video/*", intent.type)
        assertTrue(intent.data.toString().endsWith("/mv/mv101.mp4"))
        // The MV button is still there after opening the link.
        compose.onNodeWithContentDescription("MV").assertExists()
    }
}

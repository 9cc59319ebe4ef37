/*
 * Helpers for the app's Robolectric Compose tests: they start the local music API server once per
 * JVM, store its URL in the app's settings before launching MainActivity, and drive the UI by
 * text, content description or position. All waiting goes through await, which runs Compose idling
 * and polling in turn; the text, toast and URI waits are built on it. BandsEqualizerShadow
 * supplies equalizer band data for tests that register it.
 */
package com.example.mycompose.ammusic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import android.media.audiofx.Equalizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The music API stand-in of stubs/, started once in its own JVM on a free port. */
object Stub {
    /**
     * The lazy delegate starts the process on first use only, so every test in the JVM shares one
     * server, and the shutdown hook stops it.
     */
    val url: String by lazy {
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the child
        // process can bind that number.
        val port = ServerSocket(0).use { it.localPort }
        // Runs the source file with the same JDK through java.home, on a path relative to the
        // working directory, so tests must run from the repo root; merged stderr makes a compile
        // error the first line read.
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/MusicApiStub.java", "$port")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the child's first line, which MusicApiStub prints only after server.start,
        // so requests can be served once the check passes; null means the process ended silently.
        val line = process.inputStream.bufferedReader().readLine()
        check(line?.contains("listening") == true) { "stand-in did not start: $line" }
        "http://127.0.0.1:$port"
    }
}

val context: Context get() = ApplicationProvider.getApplicationContext()

fun song(id: Long, title: String) = SongItem(id, title, "周晴")

/** Starts MainActivity against the stand-in (or `apiUrl`), after `setup` has seeded its storage. */
fun launchApp(apiUrl: String = Stub.url, setup: () -> Unit = {}): ActivityScenario<MainActivity> {
    // setup runs after this write, so a setup that stores API_BASE_URL itself overrides the
    // default URL.
    DataManager.putSetting(context, DataManager.API_BASE_URL, apiUrl)
    setup()
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * onActivity runs its block synchronously on the main thread, so activity is assigned before it is
 * read.
 */
val ActivityScenario<MainActivity>.player get() = run { lateinit var activity: MainActivity; onActivity { activity = it }; activity.player }

/** Waits up to ten seconds, letting the main looper run the replies that the stand-in's answers post. */
fun ComposeTestRule.await(condition: () -> Boolean) {
    // The condition is tried before the deadline check, so it is always evaluated at least once;
    // polls are 50 ms apart, plus idling time.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(50)
    }
}

fun ComposeTestRule.waitForText(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.search(query: String) {
    // onNode fails unless exactly one node has a set-text action.
    onNode(hasSetTextAction()).performTextInput(query)
    onNodeWithContentDescription("搜索").performClick()
}

/** Answers the document or image picker that the app has just opened with `file`. */
fun pick(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity {
    val request = shadowOf(it).nextStartedActivityForResult
    // Replying with the request's own intent lets Robolectric match the original request code.
    shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Taps the text itself: a card's centre may hold one of its buttons. */
fun ComposeTestRule.tapText(text: String) = onAllNodesWithText(text, useUnmergedTree = true)[0].performClick()

fun ComposeTestRule.waitForToast(text: String) = await { ShadowToast.getTextOfLatestToast() == text }

/**
 * Any missing step (no current item or no local configuration) counts as not yet matched.
 */
fun ComposeTestRule.waitForUri(scenario: ActivityScenario<MainActivity>, suffix: String) = await {
    scenario.player.currentMediaItem?.localConfiguration?.uri?.toString()?.endsWith(suffix) == true
}

/** The full player's controls in portrait, in order; the ones without a description are found by place. */
enum class PlayerButton { BACK, EQUALIZER, DOWNLOAD, COVER, REPEAT, PREV, PLAY, NEXT, FAVORITE }

/**
 * Indexes all clickable nodes in tree order, so PLAY (ordinal 6) is the seventh; any extra
 * clickable node ahead of them shifts every button.
 */
fun ComposeTestRule.playerButton(button: PlayerButton): SemanticsNodeInteraction =
    onAllNodes(hasClickAction())[button.ordinal]

/** Robolectric's equalizer knows only its band count: this one adds a ±15 dB range, flat bands and their frequencies. */
@Implements(Equalizer::class)
class BandsEqualizerShadow : ShadowEqualizer() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        // duplicate keeps the caller's buffer position and byte order unchanged; the first int is
        // the parameter id, the second the band index.
        val param = parameter.duplicate().order(ByteOrder.nativeOrder())
        val value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
        when (param.getInt(0)) {
            Equalizer.PARAM_LEVEL_RANGE -> value.putShort(-1500).putShort(1500)
            Equalizer.PARAM_BAND_LEVEL -> value.putShort(0)
            // Values are in millihertz and each band is four times the last: band 0 gives 60 Hz,
            // band 1 240 Hz, band 2 960 Hz.
            Equalizer.PARAM_CENTER_FREQ -> value.putInt(60_000 shl (2 * param.getInt(4)))
            else -> return super.getDefaultParameter(parameter)
        }
        // Only the bytes written are returned: four for the range or a frequency, two for a band
        // level.
        return Optional.of(ByteBuffer.wrap(value.array().copyOf(value.position())))
    }
}

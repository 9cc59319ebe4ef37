/*
 * Launches MainActivity with nothing seeded and prints its first screen's full semantics tree,
 * asserting nothing.
 */
package com.example.mycompose.ammusic

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command, left out of the test run: MainActivity in its host, against the API
 * setting's default (the stand-in on port 3000), printing what its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class FirstScreen {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun show() {
        ActivityScenario.launch(MainActivity::class.java)
        // Int.MAX_VALUE as the depth prints every level.
        println(compose.onRoot().printToString(Int.MAX_VALUE))
    }
}

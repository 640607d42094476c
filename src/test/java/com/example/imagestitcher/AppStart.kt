/*
 * Launches MainActivity under Robolectric through the compose rule, then dumps the semantics tree
 * from onRoot to standard output.
 */
package com.example.imagestitcher

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, the host here, and prints what its main screen holds.
 * Not a test: run it with `mvn -B -q test -Dtest=AppStart` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // maxDepth of Int.MAX_VALUE prints every nested node, not just the top levels.
        println(composeRule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}

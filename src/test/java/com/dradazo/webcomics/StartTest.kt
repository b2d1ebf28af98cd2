/*
 * Launches MainActivity under Robolectric with native graphics. It checks that the title, every
 * initial webcomic name and the Add button are displayed. It then writes the whole window to a PNG
 * file for inspection.
 */
package com.dradazo.webcomics

import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app as a launcher would and writes its screen to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTopBarWebcomicsAndAddButton() {
        compose.onNodeWithText("Webcomics").assertIsDisplayed()
        initialWebcomicDestinations.forEach { compose.onNodeWithText(it.name).assertIsDisplayed() }
        compose.onNodeWithText("Add").assertIsDisplayed()

        // Native graphics mode makes this bitmap hold real rendered pixels rather than a blank
        // image.
        val screen = compose.activity.window.decorView.drawToBitmap()
        // PNG is lossless, so quality 100 has no effect; the relative path resolves against the
        // working directory, and the target folder must already exist or opening the stream
        // throws.
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

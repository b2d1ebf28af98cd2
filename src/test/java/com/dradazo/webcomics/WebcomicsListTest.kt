/*
 * Drives MainActivity through Robolectric to test the bottom bar. It covers order kept across
 * launches, adding through a dialog, removing after a long-press confirmation, tapping to load a
 * URL and mark its hash seen, back navigation inside the WebView, and the preview composable. Each
 * test launches the activity itself with start(), and close() ends it afterwards, so a later start
 * gets a fresh instance. Bar order is read from the x positions of the name nodes. The loaded page
 * comes from the Robolectric shadow of the first WebView found in the window.
 */
package com.dradazo.webcomics

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.layout.positionInRoot
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebcomicsListTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Stays null in the preview test, which never calls start, so close() has nothing to close
     * there.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var activity: MainActivity
    private val repository by lazy { WebcomicRepository(ApplicationProvider.getApplicationContext()) }
    private val names = initialWebcomicDestinations.map { it.name }

    private fun start() {
        // onActivity runs before launch returns, so activity is set before any assertion uses it.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForIdle()
    }

    @After
    fun close() {
        scenario?.close()
    }

    /** The bottom bar shows these names, left to right. */
    private fun assertBar(names: List<String>) {
        // Each name must be displayed, and the x values in the given order must already be
        // ascending: [0, 120, 240] passes, [120, 0, 240] fails.
        val x = names.map { compose.onNodeWithText(it).assertIsDisplayed().fetchSemanticsNode().positionInRoot.x }
        assertEquals(x.sorted(), x)
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree
     * holds none.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    private fun loadedUrl(): String {
        compose.waitForIdle()
        // lastLoadedUrl is the last URL the app passed to loadUrl, as recorded by Robolectric's
        // shadow; no real page is fetched.
        return shadowOf(activity.window.decorView.findWebView()).lastLoadedUrl
    }

    @Test
    fun listIsKeptAcrossStartsInItsOrder() {
        start()
        assertBar(names)
        // The reversed list is written straight to storage, so the second start must show the bar
        // in that stored order.
        repository.save(initialWebcomicDestinations.reversed())
        scenario?.close()
        start()
        assertBar(names.reversed())
    }

    @Test
    fun addPutsTheWebcomicLastAndKeepsIt_cancelChangesNothing() {
        start()
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Add Webcomic").assertIsDisplayed()
        compose.onNodeWithText("Name").performTextInput("Dilbert")
        compose.onNodeWithText("URL").performTextInput("https://dilbert.com")
        // The dialog's confirm button also reads Add, so the match is limited to nodes inside a
        // dialog, which leaves out the bar's Add button.
        compose.onNode(hasText("Add") and hasAnyAncestor(isDialog())).performClick()
        assertBar(names + "Dilbert")
        assertEquals(WebcomicDestination("Dilbert", "https://dilbert.com"), repository.load().last())

        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Name").performTextInput("Other")
        // Cancelling after typing must close the dialog without saving, so the stored names stay
        // as they were after the first add.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Add Webcomic").assertDoesNotExist()
        assertEquals(names + "Dilbert", repository.load().map { it.name })
    }

    @Test
    fun longPressRemovesAfterConfirm_cancelKeeps_removingTheOneShownShowsTheFirstLeft() {
        start()
        compose.onNodeWithText("Ruthe").performTouchInput { longClick() }
        compose.onNodeWithText("Are you sure you want to remove Ruthe?").assertIsDisplayed()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Remove Webcomic").assertDoesNotExist()

        // A long-press on the favicon also opens removal; useUnmergedTree reaches the image's own
        // description inside the merged bar item.
        compose.onNodeWithContentDescription("xkcd Favicon", useUnmergedTree = true).performTouchInput { longClick() }
        compose.onNodeWithText("Remove").performClick()
        compose.onNodeWithText("xkcd").assertDoesNotExist()
        assertBar(names - "xkcd")
        assertEquals(names - "xkcd", repository.load().map { it.name })
        // xkcd was the page shown, so after it is removed the WebView loads the first webcomic
        // left in the list.
        assertEquals("https://existentialcomics.com/", loadedUrl())
    }

    @Test
    fun tapLoadsTheWebcomicAndMarksItsNewHashSeen() {
        start()
        // The hash is set after launch, so the tap, not start-up, is what copies Explosm_new into
        // Explosm.
        repository.setHash("Explosm_new", "abc")
        compose.onNodeWithText("Explosm").performClick()
        assertEquals("https://explosm.net/", loadedUrl())
        assertEquals("abc", repository.getHash("Explosm"))
        compose.onNodeWithContentDescription("Ruthe Favicon", useUnmergedTree = true).performClick()
        // Tapping the favicon loads the page as well; the URL is compared exactly as stored,
        // without a trailing slash.
        assertEquals("https://ruthe.de", loadedUrl())
    }

    @Test
    fun backGoesBackInTheWebViewAfterOpeningTwoOthers() {
        start()
        val webView = shadowOf(activity.window.decorView.findWebView())
        for (name in listOf("Explosm", "Ruthe")) {
            // Robolectric's WebView keeps no history: play the engine's part
            webView.pushEntryToHistory(webView.lastLoadedUrl)
            compose.onNodeWithText(name).performClick()
        }
        // Two taps have left history entries, so back must call goBack once and keep the activity
        // open instead of finishing it.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun previewDrawsTheListWithZeroPadding() {
        // A plain ComponentActivity hosts ComicListPreview alone, so the names found here come
        // from the preview, not from MainActivity.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { ComicListPreview() }
        names.forEach { compose.onNodeWithText(it).assertIsDisplayed() }
    }
}

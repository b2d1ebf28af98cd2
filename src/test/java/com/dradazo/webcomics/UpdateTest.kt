/*
 * Tests change detection: hashString, fetchContentHash against a local HttpServer or an
 * unreachable address, and isUpdated over stored hashes. A final test checks that start-up fetches
 * a page, stores its hash and shows a red dot until the webcomic is opened.
 */
package com.dradazo.webcomics

import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val repository by lazy { WebcomicRepository(ApplicationProvider.getApplicationContext()) }
    /**
     * Port 1 on loopback normally has no listener, so fetchContentHash gives null for it in the
     * tests below.
     */
    private val unreachable = "http://127.0.0.1:1/"

    /** Serves page on a free port of 127.0.0.1 while block runs with its URL. */
    private inline fun serve(page: String, block: (String) -> Unit) {
        // Port 0 lets the system pick a free port, read back from server.address; backlog 0 means
        // the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            // A response length of 0 selects chunked transfer, so the body can be written without
            // knowing its size first.
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { body -> body.write(page.toByteArray()) }
        }
        server.start()
        try {
            block("http://127.0.0.1:${server.address.port}/")
        } finally {
            // Runs even when block throws; stop(0) closes at once without waiting for open
            // exchanges.
            server.stop(0)
        }
    }

    private lateinit var activity: MainActivity

    private fun redDotShown(): Boolean {
        compose.waitForIdle()
        val screen = activity.window.decorView.drawToBitmap()
        val pixels = IntArray(screen.width * screen.height)
        screen.getPixels(pixels, 0, screen.width, 0, 0, screen.width, screen.height)
        // Any exactly red pixel counts as the dot, so nothing else on screen may be drawn in pure
        // Color.RED.
        return Color.RED in pixels
    }

    @Test
    fun hashStringGivesMd5AsLowercaseHexWithLeadingZeros() {
        // Empty input checks the digest against the standard MD5 test vector for an empty message.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", hashString(""))
    }

    @Test
    fun fetchContentHashHashesThePageOrGivesNull() = runBlocking {
        serve("comic") { assertEquals(hashString("comic"), fetchContentHash(it)) }
        assertNull(fetchContentHash(unreachable))
        assertNull(fetchContentHash("not a url"))
    }

    @Test
    fun isUpdatedWantsANewHashOtherThanTheSeenOne() {
        val comic = WebcomicDestination("Comic", unreachable)
        // Trace of the key scheme: name holds the seen hash, name_new the latest fetched one. No
        // _new hash gives false; _new "1" with nothing seen gives true; seen "1" equal to it gives
        // false; _new "2" differs and gives true.
        assertFalse(isUpdated(repository, comic))
        repository.setHash("Comic_new", "1")
        assertTrue(isUpdated(repository, comic))
        repository.setHash("Comic", "1")
        assertFalse(isUpdated(repository, comic))
        repository.setHash("Comic_new", "2")
        assertTrue(isUpdated(repository, comic))
    }

    @Test
    fun startFetchesTheHashAndMarksTheWebcomicUntilOpened() = serve("page") { url ->
        val local = WebcomicDestination("Local", url)
        repository.save(listOf(WebcomicDestination("Gone", unreachable), local))
        // Gone's earlier hash is seen, so the only red dot can be Local's
        repository.setHash("Gone_new", "earlier")
        repository.setHash("Gone", "earlier")
        val scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // The fetch runs asynchronously after launch, so this polls for up to ten seconds until
        // Local_new is written.
        compose.waitUntil(10_000) { repository.getHash("Local_new") != null }
        assertEquals(hashString("page"), repository.getHash("Local_new"))
        // Gone's URL is unreachable, so its failed fetch leaves the earlier hash in place instead
        // of clearing it.
        assertEquals("earlier", repository.getHash("Gone_new"))
        assertTrue(isUpdated(repository, local))
        assertTrue(redDotShown())

        // Tapping marks the new hash as seen, so isUpdated turns false and the dot disappears.
        compose.onNodeWithText("Local").performClick()
        assertFalse(isUpdated(repository, local))
        assertFalse(redDotShown())
        scenario.close()
    }
}

/*
 * Robolectric tests that drive MainActivity through the Compose test rule and read results from
 * shadows of the WebView, activity, DownloadManager and toasts. They cover the home texts and
 * language switch, link routing and load errors, back handling, the file chooser, the in-app
 * player, downloads and the admin counts. Helpers find views by class in the window's view tree,
 * open the site from home, fetch the page bridge, and build minimal WebResourceRequests.
 */
package com.norneza.web

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(shadows = [MainActivityTest.ShadowFileChooserParams::class])
class MainActivityTest {
    /** The phone's WebView provider parses the chooser's result; Robolectric has none. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        companion object {
            /**
             * Returns a one-element array holding the returned URI for RESULT_OK with data, and
             * null otherwise. The chooser test expects exactly this for OK and for cancel.
             */
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?) = data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    /**
     * Order 0 runs before the activity launches in order 1. The users node therefore starts empty,
     * and the counts come only from the activity's writes and the test's.
     */
    @get:Rule(order = 0)
    val emptyDatabase = object : ExternalResource() {
        override fun before() = usersRef.setValue(null)
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private val activity get() = app.activity

    /**
     * Searches depth-first, checking a view before its children, and returns the first instance of
     * type, or null.
     */
    private fun <T : View> find(type: Class<T>, view: View = activity.window.decorView): T? =
        if (type.isInstance(view)) type.cast(view) else (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(type, it) }

    private fun openSite(): WebView {
        // Matches the English label, so it relies on the default language.
        app.onNodeWithText("Open site").performClick()
        app.waitForIdle()
        return find(WebView::class.java)!!
    }

    private fun WebView.bridge() = shadowOf(this).getJavascriptInterface("Android") as WebPlayerBridge

    private fun back() {
        // Goes through the dispatcher so the screen's registered back callback handles it, then
        // waits for recomposition.
        activity.onBackPressedDispatcher.onBackPressed()
        app.waitForIdle()
    }

    /**
     * Only the URL and the main-frame flag vary. mainFrame false stands for a subresource such as
     * a script.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startsInEnglishAndOpensTheSiteFromRemoteConfig() {
        app.onNodeWithText("Welcome").assertIsDisplayed()
        assertEquals("https://example.com/", shadowOf(openSite()).lastLoadedUrl)
    }

    @Test
    fun languageChoiceChangesTheHomeTexts() {
        app.onNodeWithText("Español").performClick()
        app.onNodeWithText("Abrir el sitio").assertIsDisplayed()
    }

    @Test
    fun linkRulesAndLoadErrors() {
        val webView = openSite()
        val client = shadowOf(webView).webViewClient
        fun overridden(url: String) = client.shouldOverrideUrlLoading(webView, request(url))
        // Each of these must be intercepted and handed to another app as a VIEW intent carrying
        // the same URL.
        for (url in listOf("tel:123", "mailto:a@b.c", "https://t.me/news")) {
            assertTrue(overridden(url))
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        }
        webView.bridge().openBrowser("https://example.org/")
        assertEquals("https://example.org/", shadowOf(activity).nextStartedActivity.dataString)
        // Pages whose paths contain free-spin or Bonus are expected to be intercepted.
        assertTrue(overridden("https://x.com/free-spin") && overridden("https://x.com/Bonus"))
        assertFalse(overridden("https://savefrom.net/v.mp4") || overridden("https://x.com/page"))
        // The elvis operator checks both at once: the result is null only if no activity started
        // and no player opened.
        assertNull(shadowOf(activity).nextStartedActivity ?: find(PlayerView::class.java))
        // The query doesn't hide the mp4 extension, so this opens the in-app player after
        // recomposition.
        assertTrue(overridden("https://x.com/v.mp4?t=1"))
        app.waitForIdle()
        assertTrue(find(PlayerView::class.java) != null)

        // A failing script must not show a toast; only a main-frame failure shows the English
        // error text.
        client.onReceivedError(webView, request("https://x.com/app.js", mainFrame = false), null)
        assertEquals(0, ShadowToast.shownToastCount())
        client.onReceivedError(webView, request("https://x.com/"), null)
        assertEquals("Error loading page", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backHidesFullscreenThenWalksHistoryThenReturnsHome() {
        val webView = openSite()
        // Two history entries make exactly one goBack possible.
        shadowOf(webView).pushEntryToHistory("https://example.com/")
        shadowOf(webView).pushEntryToHistory("https://example.com/next")
        val fullscreen = View(activity)
        webView.webChromeClient!!.onShowCustomView(fullscreen, null)
        app.waitForIdle()
        assertTrue(fullscreen.isAttachedToWindow)
        // Showing a custom view attaches it over the screen and requests sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // The first back hides the fullscreen view without touching history, the second goes back
        // one entry, and with no history left the third returns home.
        back()
        assertFalse(fullscreen.isAttachedToWindow)
        assertEquals(0, shadowOf(webView).goBackInvocations)
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        back()
        app.onNodeWithText("Welcome").assertIsDisplayed()
    }

    @Test
    fun fileChooserHandsTheChosenFileToThePage() {
        val webView = openSite()
        val chosen = mutableListOf<List<Uri>?>()
        val file = Uri.parse("content://files/a.txt")
        // Two rounds: OK with a file, then cancel with no data. Each round must start a chooser
        // activity and report through the callback the page passed.
        for ((resultCode, data) in listOf(Activity.RESULT_OK to Intent().setData(file), Activity.RESULT_CANCELED to null)) {
            assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, { chosen += it?.toList() }, null))
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        }
        // The page gets the file, then null for the cancel, and the activity keeps no callback
        // afterwards.
        assertEquals(listOf(listOf(file), null), chosen)
        assertNull(activity.filePathCallback)
    }

    @Test
    fun pagePlaysVideoWithQualityChoiceAndBackClosesIt() {
        val webView = openSite()
        val url = "http://localhost:9/a.m3u8"
        webView.bridge().playVideo(url, "Title")
        app.onNodeWithText("Title").assertIsDisplayed()
        val player = find(PlayerView::class.java)!!.player as ExoPlayer
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Picking 720p caps maxVideoHeight at 720; Auto lifts the cap back to Int.MAX_VALUE.
        for ((label, height) in listOf("720p" to 720, "Auto" to Int.MAX_VALUE)) {
            app.onNodeWithContentDescription("Quality").performClick()
            app.onNodeWithText(label).performClick()
            assertEquals(height, player.trackSelectionParameters.maxVideoHeight)
        }
        // Back closes the player: the page is told through window.onAndroidPlayerClosed, the
        // player is released, and its view is removed.
        back()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.onAndroidPlayerClosed()"))
        assertTrue(player.isReleased)
        assertNull(find(PlayerView::class.java))
    }

    @Test
    fun downloadsInsideDownloadsAreEnqueuedShownAndCancelled() {
        val webView = openSite()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // A name with a parent path and a blob: URL must both be refused, so nothing is enqueued.
        webView.bridge().downloadFile("https://x.com/x.mp4", "../x.mp4")
        webView.bridge().downloadFile("blob:https://x.com/1", "b.mp4")
        assertEquals(0, downloads.requestCount)
        // The download must carry the WebView's cookie for that URL and then its user agent, in
        // that order.
        CookieManager.getInstance().setCookie("https://x.com/a.mp4", "session=1")
        webView.bridge().downloadFile("https://x.com/a.mp4", "a.mp4")
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("a.mp4", request.title)
        val headers = listOf("cookie" to "session=1", "User-Agent" to webView.settings.userAgentString)
        assertEquals(headers, request.requestHeaders.map { it.first to it.second })
        // CANCEL removes the request from DownloadManager and hides the card.
        app.onNodeWithText("CANCEL").performClick()
        assertEquals(0, downloads.requestCount)
        app.onNodeWithText("a.mp4").assertDoesNotExist()
    }

    @Test
    fun adminShowsUserCountsAndFollowsChanges() {
        val now = System.currentTimeMillis()
        // The firstSeen offsets count days of 86,400,000 ms.
        usersRef.child("old").setValue(mapOf("firstSeen" to now - 400L * 86_400_000, "online" to true))
        usersRef.child("away").setValue(mapOf("firstSeen" to now - 2L * 86_400_000, "online" to false))
        usersRef.child("someone").setValue(mapOf("firstSeen" to now - 1000, "online" to true))
        app.onNodeWithText("Admin stats").performClick()
        // Each count must sit beside its title, which StatsCard puts in the same Column.
        fun shows(total: Int, new: Int, online: Int) =
            listOf("Total Users" to total, "New Users" to new, "Online Users" to online).forEach { (title, count) ->
                app.onNode(hasText("$count") and hasAnySibling(hasText(title))).assertIsDisplayed()
            }
        // Total is 4: three users plus the own one. New is 2: someone and the own user, since old
        // is 400 days back and away is 2 days back. Online is 3: old, someone and the own user.
        shows(4, 2, 3) // the app's own user is new and online
        usersRef.child("newcomer").setValue(mapOf("firstSeen" to now, "online" to false))
        usersRef.child("someone/online").setValue(false)
        // newcomer adds one to total and one to new but is offline, and someone goes offline: 5
        // total, 3 new, and only old and the own user online.
        shows(5, 3, 2)
        app.onNodeWithContentDescription("Back").performClick()
        app.onNodeWithText("Welcome").assertIsDisplayed()
    }
}

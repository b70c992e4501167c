/*
 * Exposes methods that page JavaScript calls to start and close the native player, change screen
 * orientation, open links outside and queue downloads. WebView calls these on a background thread,
 * so every method posts its work to the activity's UI thread. When the context is not an Activity,
 * the call does nothing. Downloads are limited to names that stay inside the public Downloads
 * folder, and they reuse the WebView's cookies and user agent.
 */
package com.norneza.web

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.io.IOException

class WebPlayerBridge(
    private val context: Context,
    private val onPlayVideo: (String, String, Boolean) -> Unit,
    private val onDownloadStart: (downloadId: Long, fileName: String) -> Unit,
    private val webView: WebView,
    private val onClosePlayer: () -> Unit
) {
    /**
     * The playVideo overloads let scripts pass one, two or three arguments. A missing title
     * becomes an empty string and a missing flag becomes false.
     */
    @JavascriptInterface
    fun playVideo(videoUrl: String) {
        (context as? Activity)?.runOnUiThread { onPlayVideo(videoUrl, "", false) }
    }

    @JavascriptInterface
    fun playVideo(videoUrl: String, title: String) {
        (context as? Activity)?.runOnUiThread { onPlayVideo(videoUrl, title, false) }
    }

    @JavascriptInterface
    fun playVideo(videoUrl: String, title: String, isVIP: Boolean) {
        (context as? Activity)?.runOnUiThread { onPlayVideo(videoUrl, title, isVIP) }
    }

    @JavascriptInterface
    fun playVideoWithVIP(videoUrl: String, title: String, isVIP: Boolean) {
        (context as? Activity)?.runOnUiThread { onPlayVideo(videoUrl, title, isVIP) }
    }

    @JavascriptInterface
    fun setLandscape(isLandscape: Boolean) {
        (context as? Activity)?.runOnUiThread {
            val act = context as? Activity ?: return@runOnUiThread
            act.requestedOrientation = if (isLandscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    @JavascriptInterface
    fun setOrientation(orientation: String) {
        (context as? Activity)?.runOnUiThread {
            val act = context as? Activity ?: return@runOnUiThread
            // Matching ignores case, so "Portrait" locks portrait, while any unknown value unlocks
            // orientation.
            when (orientation.lowercase()) {
                "landscape", "sensor_landscape" -> act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                "portrait" -> act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else -> act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    @JavascriptInterface
    fun openBrowser(url: String) {
        (context as? Activity)?.runOnUiThread {
            openExternalLink(context, url)
        }
    }

    @JavascriptInterface
    fun downloadFile(url: String, fileName: String) {
        (context as? Activity)?.runOnUiThread {
            if (!isInsideDownloads(fileName)) return@runOnUiThread
            // DownloadManager.Request rejects URLs that are not http or https with
            // IllegalArgumentException, which ends the call without queuing anything.
            val request = try { DownloadManager.Request(Uri.parse(url)) } catch (e: IllegalArgumentException) { return@runOnUiThread }
            request.setTitle(fileName)
            request.setDescription("Downloading via M BOX...")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            
            // Sending the WebView's cookies and user agent lets the server treat the download as
            // part of the same browsing session.
            val cookies = CookieManager.getInstance().getCookie(url)
            request.addRequestHeader("cookie", cookies)
            
            val userAgent = webView.settings.userAgentString
            request.addRequestHeader("User-Agent", userAgent)
            
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The id returned by enqueue goes back to the caller with the file name, so the caller
            // can track this download.
            val downloadId = dm.enqueue(request)
            onDownloadStart(downloadId, fileName)
        }
    }

    private fun isInsideDownloads(fileName: String): Boolean {
        return try {
            val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canonicalFile
            val target = File(base, fileName).canonicalFile
            // Canonical paths resolve ".." and links. With base D, "a.mp4" gives D/a.mp4 and
            // passes, while "../a.mp4" lands outside D and fails. An empty name resolves to D
            // itself, which lacks the trailing separator and also fails.
            target.path.startsWith(base.path + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    @JavascriptInterface
    fun closePlayer() {
        (context as? Activity)?.runOnUiThread {
            onClosePlayer()
        }
    }
}

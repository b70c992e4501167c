/*
 * Decides, for each navigation, whether to hand the URL to another app, drop it, send it to the
 * video player or let the page load it. Page start, finish and main-frame errors are copied into
 * the loading and progress states. The checks run in a fixed order, so a URL that goes outside or
 * is blocked never reaches the video test.
 */
package com.norneza.web

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

class AppWebViewClient(
    private val context: Context,
    private val onPlayVideo: (String, String, Boolean) -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val progress: MutableFloatState,
    private val strings: AppStrings
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // The scheme and host checks below use this raw string, so they are case-sensitive. Only
        // the blocklist uses the lowercased copy.
        val url = request?.url?.toString() ?: ""
        val urlLower = url.lowercase()
        
        // Telegram links, app schemes and anything that is not http(s) open externally
        if (url.contains("t.me/") || url.contains("telegram.me/") || url.startsWith("tg:") ||
            url.startsWith("intent:") ||
            url.startsWith("whatsapp:") || url.startsWith("mailto:") ||
            url.startsWith("tel:") || url.startsWith("market:") ||
            !(url.startsWith("http://") || url.startsWith("https://"))) {
            openExternalLink(context, url)
            return true
        }
        // Words match as substrings anywhere in the lowercased URL, including the path and query.
        // Returning true cancels the navigation and opens nothing.
        if (urlLower.contains("breedsmuteexams.com") || urlLower.contains("spin") || urlLower.contains("cashprize") ||
            urlLower.contains("bonus") || urlLower.contains("lottery") || urlLower.contains("reward")) {
            // Hard-block ad, spin wheel, and cash prize URLs completely
            return true
        }
        
        // Video URLs, except downloader sites, go to the player
        if (isVideoUrl(url) && !url.contains("savefrom") && !url.contains("y2mate")) {
            onPlayVideo(url, "", false)
            return true
        }
        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        // Starting at 0.1 shows progress at once, before onProgressChanged reports real values.
        progress.floatValue = 0.1f
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
        progress.floatValue = 1f
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Failures of subresources are ignored. Only a failure of the main document ends the
        // loading state and shows a toast.
        if (request?.isForMainFrame == true) {
            isLoading.value = false
            Toast.makeText(context, strings.errorLoading, Toast.LENGTH_SHORT).show()
        }
    }
}

/*
 * Handles system back presses in priority order: close the active player, leave a fullscreen
 * custom view, step back in WebView history, and only then return home. The player flag is fixed
 * at construction, so a new callback is needed whenever it changes.
 */
package com.norneza.web

import android.view.View
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.MutableState

class WebViewBackCallback(
    private val isPlayerActive: Boolean,
    private val onClosePlayer: () -> Unit,
    private val onBackToHome: () -> Unit,
    private val webView: MutableState<WebView?>,
    private val customView: MutableState<View?>
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        if (isPlayerActive) {
            // The page is notified only if it defines this hook, and the native player closes
            // either way.
            webView.value?.evaluateJavascript("if(window.onAndroidPlayerClosed) { window.onAndroidPlayerClosed(); }", null)
            onClosePlayer()
        } else if (customView.value != null) {
            webView.value?.webChromeClient?.onHideCustomView()
        } else if (webView.value?.canGoBack() == true) {
            webView.value?.goBack()
        } else {
            onBackToHome()
        }
    }
}

/*
 * Connects a WebView's chrome events to Compose state and the hosting activity. Progress goes to a
 * float state, a fullscreen view from the page goes to a nullable view state along with a
 * landscape lock, and file choosers go through MainActivity's launcher and its single pending
 * callback slot.
 */
package com.norneza.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

class AppWebChromeClient(
    private val progress: MutableFloatState,
    private val context: Context,
    private val customView: MutableState<View?>
) : WebChromeClient() {

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Popup windows are never opened
        return false
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // WebView reports progress from 0 to 100, and dividing by 100f maps it onto 0..1, so 45
        // becomes 0.45f.
        progress.floatValue = newProgress / 100f
    }

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        customView.value = view
        // Auto-lock orientation if fullscreen custom view is activated
        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    override fun onHideCustomView() {
        // Clearing the state and returning to unspecified orientation undoes both steps of
        // onShowCustomView.
        customView.value = null
        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        // Only a MainActivity holds the callback slot and the launcher, so any other context
        // returns false without touching the callback.
        val activity = context as? MainActivity ?: return false
        // A chooser that is still waiting gets null first, so its request ends before the slot is
        // overwritten.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback

        try {
            // If the page gives no params, a generic picker for any openable file type is built
            // instead.
            val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            activity.fileChooserLauncher.launch(intent)
            return true
        } catch (e: Exception) {
            activity.filePathCallback?.onReceiveValue(null)
            activity.filePathCallback = null
            return false
        }
    }
}

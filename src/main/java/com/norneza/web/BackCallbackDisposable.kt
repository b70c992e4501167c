/*
 * Removes the wrapped back callback when the owning Compose effect is disposed, so it stops
 * receiving back presses.
 */
package com.norneza.web

import androidx.compose.runtime.DisposableEffectResult

class BackCallbackDisposable(
    private val backCallback: WebViewBackCallback
) : DisposableEffectResult {
    override fun dispose() {
        backCallback.remove()
    }
}

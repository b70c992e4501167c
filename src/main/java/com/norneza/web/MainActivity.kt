/*
 * Hosts the Compose UI and keeps this install's node in the database up to date. onCreate finds
 * the node and subscribes UserCounts before any content exists, onStart and onStop set the node's
 * online flag, and onDestroy unsubscribes.
 */
package com.norneza.web

import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import com.google.firebase.database.DatabaseReference

class MainActivity : ComponentActivity() {
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a field so it exists before the activity starts. Each result goes once to the
     * pending page callback, which is then cleared.
     */
    val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        filePathCallback = null
    }
    private lateinit var user: DatabaseReference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        user = ownUser(this)
        usersRef.addValueEventListener(UserCounts)
        setContent(content = ComposableSingletons.appContent)
    }

    override fun onStart() {
        super.onStart()
        user.child("online").setValue(true)
    }

    override fun onStop() {
        user.child("online").setValue(false)
        super.onStop()
    }

    override fun onDestroy() {
        usersRef.removeEventListener(UserCounts)
        super.onDestroy()
    }
}

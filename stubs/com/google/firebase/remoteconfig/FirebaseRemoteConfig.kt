// Stand-in for Firebase Remote Config, which no registry here serves: only the members the app calls.
// The values published on the console are read from the properties file that the system property
// firebase.remoteconfig.file names (remote-config.properties by default); a fetch fails when it cannot be read.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.Properties

class FirebaseRemoteConfig private constructor() {
    private var activated = Properties()

    fun fetchAndActivate(): Task<Boolean> = Tasks.call({ it.run() }) {
        val fetched = Properties()
        File(System.getProperty("firebase.remoteconfig.file", "remote-config.properties")).reader().use(fetched::load)
        (fetched != activated).also { activated = fetched }
    }

    fun getString(key: String): String = activated.getProperty(key, "")

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}

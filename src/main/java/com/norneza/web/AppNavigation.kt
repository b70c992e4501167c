/*
 * Builds the app's Compose interface: a home screen with language chips, an in-app WebView for the
 * site address read from Remote Config, a full-screen ExoPlayer, a download card, and an admin
 * page of user counts from Realtime Database. AppNavigation keeps the current screen as a string
 * and swaps whole screens on it. WebScreen owns the state holders that it hands to its WebView
 * clients and JavaScript bridge, and changes to those holders bring up the player, download and
 * fullscreen overlays. UserCounts writes three top-level Long states, and ownUser creates this
 * install's node; MainActivity calls both before it sets any content. Links that leave the app go
 * through startOtherApp, which logs any failure and drops it.
 */
package com.norneza.web

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import java.util.UUID

/**
 * Holds the labels for one language. In translations, each language's display name is the key, and
 * it is also the value that onLangChange passes back.
 */
class AppStrings(
    val errorLoading: String,
    val welcome: String,
    val openSite: String,
    val admin: String
)

/**
 * mapOf keeps insertion order, so the home screen lists the English chip first and the Español
 * chip second.
 */
val translations = mapOf(
    "English" to AppStrings("Error loading page", "Welcome", "Open site", "Admin stats"),
    "Español" to AppStrings("Error al cargar la página", "Bienvenido", "Abrir el sitio", "Estadísticas")
)

/**
 * A composable that reads this with no provider above it gets the English labels. getValue throws
 * on a missing key, but English is a fixed key of translations.
 */
val localStrings = compositionLocalOf { translations.getValue("English") }

@Composable
fun AppNavigation(lang: String, remoteConfigVersion: Int, onLangChange: (String) -> Unit) {
    // One of web, admin or home; any other value also shows home. It is held with plain remember,
    // so it starts again at home if the activity is recreated.
    var screen by remember { mutableStateOf("home") }
    // This is read again only when remoteConfigVersion changes. That picks up a newly activated
    // value without reading the config on every recomposition.
    val siteUrl = remember(remoteConfigVersion) { Firebase.remoteConfig.getString("site_url") }
    when (screen) {
        "web" -> WebScreen(siteUrl) { screen = "home" }
        "admin" -> AdminScreen { screen = "home" }
        else -> HomeScreen(lang, onLangChange, { screen = "web" }, { screen = "admin" })
    }
}

@Composable
fun HomeScreen(lang: String, onLangChange: (String) -> Unit, onOpenSite: () -> Unit, onOpenAdmin: () -> Unit) {
    val strings = localStrings.current
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(strings.welcome, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per language, selected when its name equals lang. A click only
            // reports the name; the caller decides what lang becomes.
            translations.keys.forEach { name ->
                FilterChip(selected = name == lang, onClick = { onLangChange(name) }, label = { Text(name) })
            }
        }
        Button(onOpenSite) { Text(strings.openSite) }
        OutlinedButton(onOpenAdmin) { Text(strings.admin) }
    }
}

/**
 * These Compose states are written by UserCounts. Any composable that reads longValue recomposes
 * when a count changes.
 */
val totalUsersState = mutableLongStateOf(0)
val newUsersState = mutableLongStateOf(0)
val onlineUsersState = mutableLongStateOf(0)

/**
 * This is a getter, so each read builds a new reference to the same users path.
 */
val usersRef: DatabaseReference
    get() = Firebase.database.getReference("users")

/** Counts the users under [usersRef]: all, first seen in the last 24 hours, and online. */
object UserCounts : ValueEventListener {
    // Recounts the whole users snapshot on every change rather than updating counts step by step,
    // so added, removed and edited nodes are all reflected.
    override fun onDataChange(snapshot: DataSnapshot) {
        val dayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        val users = snapshot.children
        // childrenCount counts every node, whether or not it has firstSeen or online.
        totalUsersState.longValue = snapshot.childrenCount
        // With now = T, a firstSeen of T − 1000 counts as new and T − 2 days does not. A node with
        // no Long firstSeen is taken as 0, so it is never new.
        newUsersState.longValue = users.count { (it.child("firstSeen").value as? Long ?: 0) >= dayAgo }.toLong()
        // Only a stored Boolean true counts; false or a missing flag does not.
        onlineUsersState.longValue = users.count { it.child("online").value == true }.toLong()
    }

    // Cancellation is ignored, so the three states keep their last counts.
    override fun onCancelled(error: DatabaseError) {}
}

/** This install's node under [usersRef]; its first-seen time is written when the id is made. */
fun ownUser(activity: Activity): DatabaseReference {
    // The id lives in private preferences and lasts as long as the app's data. Clearing that data
    // makes a new id and node, and the old node stays in the database.
    val prefs = activity.getSharedPreferences("user", Context.MODE_PRIVATE)
    // This branch runs only when no id is stored. The new id is saved asynchronously with apply
    // and its firstSeen is set to now, so later runs find the id and write nothing here.
    val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("id", it).apply()
        usersRef.child(it).child("firstSeen").setValue(System.currentTimeMillis())
    }
    return usersRef.child(id)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminScreen(onBack: () -> Unit) {
    // The navigation icon calls onBack, which AppNavigation uses to return home.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletons.adminTitle,
                navigationIcon = { IconButton(onBack, content = ComposableSingletons.backIcon) }
            )
        },
        content = ComposableSingletons.adminStats
    )
}

@Composable
fun StatsCard(title: String, value: String, color: Color) {
    // The card is tinted with the accent color at 15% opacity, the figure uses the full accent
    // color, and the title is white at 70%.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.15f))) {
        Column(Modifier.padding(20.dp)) {
            Text(title, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
            Text(value, color = color, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        }
    }
}

private val videoExtensions = setOf("mp4", "m3u8", "mkv", "webm", "mov", "avi", "m4v", "3gp", "ts", "mpd", "flv")

fun isVideoUrl(url: String): Boolean =
    Uri.parse(url).lastPathSegment?.substringAfterLast('.', "")?.lowercase() in videoExtensions

/**
 * The intent is built inside startOtherApp's try block, so an intent: URL that Intent.parseUri
 * rejects with an exception is logged and dropped, just like a link no app takes. An intent: URL
 * becomes the intent it describes; any other URL becomes a plain VIEW intent.
 */
fun openExternalLink(context: Context, url: String) = startOtherApp(context) {
    if (url.startsWith("intent:")) Intent.parseUri(url, Intent.URI_INTENT_SCHEME) else Intent(Intent.ACTION_VIEW, Uri.parse(url))
}

/** Starts what [intent] makes; where no app takes it, or it cannot be made, nothing happens. */
private fun startOtherApp(context: Context, intent: () -> Intent) {
    try {
        // NEW_TASK lets the start work from a context that is not an Activity.
        context.startActivity(intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        Log.w("startOtherApp", "No app takes it", e)
    }
}

class Video(val url: String, val title: String, val isVIP: Boolean)

@Composable
fun WebScreen(siteUrl: String, onBackToHome: () -> Unit) {
    /**
     * Throws ClassCastException when the composition's context is not a ComponentActivity. The
     * activity is needed for its back dispatcher.
     */
    val activity = LocalContext.current as ComponentActivity
    val strings = localStrings.current
    /**
     * The WebView and the fullscreen view sit in state holders so the back callback can reach the
     * current ones. isLoading and progress are passed to the WebView clients, which can write
     * them.
     */
    val webView = remember { mutableStateOf<WebView?>(null) }
    val customView = remember { mutableStateOf<View?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    var video by remember { mutableStateOf<Video?>(null) }
    /**
     * Holds the id and file name set by the bridge's download callback; a new download replaces
     * the card's content.
     */
    var download by remember { mutableStateOf<Pair<Long, String>?>(null) }
    /**
     * The client and the bridge share this lambda, so both open the same in-app player.
     */
    val onPlayVideo = { url: String, title: String, isVIP: Boolean -> video = Video(url, title, isVIP) }
    Box(Modifier.fillMaxSize()) {
        // The factory runs once while this screen stays composed. Settings, clients and the bridge
        // are attached before the first load, later recompositions don't reload siteUrl, and
        // strings is captured as it was at creation.
        AndroidView({ context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = AppWebViewClient(context, onPlayVideo, isLoading, progress, strings)
                webChromeClient = AppWebChromeClient(progress, context, customView)
                val bridge = WebPlayerBridge(context, onPlayVideo, { id, name -> download = id to name }, this) { video = null }
                // Exposed to page scripts as window.Android. It is added before loadUrl so the
                // first page can already see it.
                addJavascriptInterface(bridge, "Android")
                loadUrl(siteUrl)
                webView.value = this
            }
        }, Modifier.fillMaxSize())
        // Box draws later children on top: the progress bar, then the download card, then the
        // player, and last any fullscreen view, which covers all of them.
        if (isLoading.value) LinearProgressIndicator({ progress.floatValue }, Modifier.fillMaxWidth())
        download?.let { (id, name) -> DownloadCard(id, name, Modifier.align(Alignment.BottomCenter)) { download = null } }
        video?.let { VideoPlayer(it) { video = null } }
        customView.value?.let { view -> AndroidView({ view }, Modifier.fillMaxSize()) }
    }
    val isPlayerActive = video != null
    /**
     * Keyed on whether the player is open. Each open or close runs the old effect's disposal and
     * registers a new callback built for the new state, and the dispatcher tries the most recently
     * added callback first.
     */
    DisposableEffect(isPlayerActive) {
        val callback = WebViewBackCallback(isPlayerActive, { video = null }, onBackToHome, webView, customView)
        activity.onBackPressedDispatcher.addCallback(callback)
        BackCallbackDisposable(callback)
    }
}

/**
 * Maps each label to a maximum video height in lines. Auto uses Int.MAX_VALUE, so no height cap
 * applies.
 */
private val qualities = listOf("Auto" to Int.MAX_VALUE, "1080p" to 1080, "720p" to 720, "480p" to 480, "360p" to 360)

@Composable
fun VideoPlayer(video: Video, onClose: () -> Unit) {
    val context = LocalContext.current
    // A new player is built whenever video changes. prepare with playWhenReady starts playback as
    // soon as the media is ready.
    val player = remember(video) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(video.url))
            prepare()
            playWhenReady = true
        }
    }
    // Releases the player when it is replaced or when VideoPlayer leaves composition, freeing its
    // decoder and network resources.
    DisposableEffect(player) { onDispose { player.release() } }
    var choosingQuality by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView({ PlayerView(it).apply { this.player = player } }, Modifier.fillMaxSize())
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title the leftover width, which keeps both buttons at the row's
            // end.
            Text(video.title, Modifier.weight(1f), color = Color.White)
            IconButton({ choosingQuality = true }, content = ComposableSingletons.qualityIcon)
            IconButton(onClose, content = ComposableSingletons.closePlayerIcon)
        }
    }
    if (choosingQuality) {
        AlertDialog(
            onDismissRequest = { choosingQuality = false },
            confirmButton = {},
            dismissButton = { TextButton({ choosingQuality = false }, content = ComposableSingletons.cancelQualityLabel) },
            title = ComposableSingletons.qualityDialogTitle,
            text = {
                Column {
                    qualities.forEach { (label, height) ->
                        TextButton({
                            // Rebuilds from the current parameters so other track settings stay,
                            // and changes only the size cap. Width stays unbounded and height is
                            // capped at the choice, so 720p rules out 1080-line tracks.
                            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                .setMaxVideoSize(Int.MAX_VALUE, height).build()
                            choosingQuality = false
                        }) { Text(label) }
                    }
                }
            }
        )
    }
}

@Composable
fun DownloadCard(downloadId: Long, fileName: String, modifier: Modifier, onHide: () -> Unit) {
    val context = LocalContext.current
    val downloads = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    Card(modifier.padding(16.dp)) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(fileName, Modifier.weight(1f), color = Color.White)
            Button({
                // Opens the finished file with its MIME type and grants the receiving app read
                // permission. getUriForDownloadedFile gives null while the download is not
                // complete, and then the system downloads list opens instead.
                startOtherApp(context) {
                    downloads.getUriForDownloadedFile(downloadId)?.let {
                        Intent(Intent.ACTION_VIEW).setDataAndType(it, downloads.getMimeTypeForDownloadedFile(downloadId))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } ?: Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                }
            }, content = ComposableSingletons.openDownloadLabel)
            TextButton({
                // remove cancels the download and deletes its file if it was already written, then
                // the card hides. The hide icon below only hides the card, and the download goes
                // on.
                downloads.remove(downloadId)
                onHide()
            }, content = ComposableSingletons.cancelDownloadLabel)
            IconButton(onHide, content = ComposableSingletons.hideDownloadIcon)
        }
    }
}

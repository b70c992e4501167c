/*
 * Holds ready-made composable lambdas as fields of one object so that screens can pass them into
 * slots. appContent is the root. It refetches remote config whenever the lifecycle resumes and
 * keeps the selected language in state. It then provides the matching string table and hands the
 * language, a refresh counter and a language setter to AppNavigation inside NorneZaTheme.
 * adminStats draws three stat cards from shared long counters. The remaining fields are fixed
 * texts and icons for titles, buttons and dialogs.
 */
package com.norneza.web

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.norneza.web.ui.theme.NorneZaTheme

internal object ComposableSingletons {
    val appContent: @Composable () -> Unit = @Composable {
            // Counts completed remote-config fetches, starting at 0, so the first completed fetch
            // makes it 1. AppNavigation receives it as a value, so each change gives its readers a
            // new number to recompose on.
            val remoteConfigState = remember { mutableStateOf(0) }
            val lifecycleOwner = LocalLifecycleOwner.current
            // Refetch remote config on every resume and bump the counter so the UI recomposes
            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        // The complete listener runs after a success or a failure, so the counter
                        // rises even when the fetch fails.
                        Firebase.remoteConfig.fetchAndActivate().addOnCompleteListener {
                            remoteConfigState.value = remoteConfigState.value + 1
                        }
                    }
                }
                // Because the effect is keyed on lifecycleOwner, a new owner makes the observer
                // move from the old lifecycle to the new one.
                lifecycleOwner.lifecycle.addObserver(observer)
                // Without this removal the observer would stay attached after the composable
                // leaves and would keep fetching on every resume.
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }
            // The language is stored as a key into translations and starts as English. Since
            // remember is used rather than rememberSaveable, the choice does not survive the
            // activity being recreated.
            val currentLangState = remember { mutableStateOf("English") }
            // An unknown language key falls back to the English table. The !! throws if
            // translations has no English entry.
            val strings = translations[currentLangState.value] ?: translations["English"]!!
            // Every composable below reads the current table through localStrings, so a language
            // change reaches all of them without threading it through parameters.
            CompositionLocalProvider(localStrings provides strings) {
                NorneZaTheme {
                    // The setter lambda lets screens deeper down switch language. Writing the
                    // state recomposes this block and runs the lookup above again.
                    AppNavigation(
                        currentLangState.value,
                        remoteConfigState.value,
                        { currentLangState.value = it }
                    )
                }
            }
        }
        

    val adminTitle: @Composable () -> Unit = @Composable {
                    Text("M BOX ADMIN", color = Color.White, fontWeight = FontWeight.Bold) 
                }
        

    val backIcon: @Composable () -> Unit = @Composable {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
        

    /**
     * The slot's padding is applied first and the fixed 24dp comes inside it, so the cards clear
     * the surrounding bars before getting their own margin.
     */
    val adminStats: @Composable (PaddingValues) -> Unit = @Composable { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each counter is read through longValue and shown as plain decimal text, so 1500
                // displays as "1500" with no grouping.
                StatsCard("Total Users", totalUsersState.longValue.toString(), Color(0xFF7A8AFF))
                StatsCard("New Users", newUsersState.longValue.toString(), Color(0xFF00F5FF))
                StatsCard("Online Users", onlineUsersState.longValue.toString(), Color(0xFF4CAF50))
                
                Spacer(modifier = Modifier.height(32.dp))
                
                Text(
                    "Real-time analytics from Firebase",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 12.sp
                )
            }
        }
        

    /**
     * The RowScope receiver means this lambda only fits row-content slots, such as a button's
     * content parameter.
     */
    val openDownloadLabel: @Composable RowScope.() -> Unit = @Composable {
                        Text("VIEW / OPEN", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Black)
                    }
        

    val cancelDownloadLabel: @Composable RowScope.() -> Unit = @Composable {
                            Text("CANCEL", color = Color(0xFFFF0055), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
        

    val hideDownloadIcon: @Composable () -> Unit = @Composable {
                        Icon(
                            Icons.Default.Close,
                            "Close",
                            modifier = Modifier.size(16.dp),
                            tint = Color.White.copy(alpha = 0.6f)
                        )
                    }
        

    val qualityIcon: @Composable () -> Unit = @Composable {
                        Icon(
                            Icons.Default.Settings,
                            "Quality",
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }
        

    /**
     * With a null content description, accessibility services give this icon no spoken label.
     */
    val closePlayerIcon: @Composable () -> Unit = @Composable {
                                Icon(
                                    Icons.Default.Close,
                                    null,
                                    modifier = Modifier.size(20.dp),
                                    tint = Color.White
                                )
                            }
        

    val qualityDialogTitle: @Composable () -> Unit = @Composable {
                        Text(
                            "Select Video Quality",
                            color = Color.Cyan,
                            fontWeight = FontWeight.Bold
                        )
                    }
        

    /**
     * Like the other RowScope labels, this is meant for a button-style content slot, here in the
     * quality dialog.
     */
    val cancelQualityLabel: @Composable RowScope.() -> Unit = @Composable {
                        Text(
                            "Cancel",
                            color = Color.Cyan
                        )
                    }
        
}

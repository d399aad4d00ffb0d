/*
 * Turns the watch into a remote control for a phone: each button sends a message with an empty
 * payload and a command path to every connected node through the Wearable Data Layer, and a
 * listener takes state reports from the phone back into Compose state that drives ScrollControls.
 * onCreate registers the listener before it asks for the auto-scroll state, so the reply can't be
 * missed. onDestroy removes the same listener object. Auto-scroll is also cached in
 * SharedPreferences, so the last known value shows until the phone answers.
 */
package com.example.doomscroller

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.wear.compose.material.MaterialTheme
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class MainActivity : ComponentActivity() {
    /**
     * Coroutines launched here resume on the main thread, which lets sendMessage show Toasts after
     * its IO work is done.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Selects what the three context buttons send: left, right and select when true, or like,
     * share and pause_or_back when false.
     */
    private val isNavigateMode = mutableStateOf(false)
    private val autoScroll = mutableStateOf(false)
    /**
     * Lazy because the activity context is only usable after construction; addListener and
     * removeListener both use this one instance.
     */
    private val messageClient by lazy { Wearable.getMessageClient(this) }
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    private val stats = mutableStateOf<DoomStats?>(null)
    private val shazamOn = mutableStateOf(false)

    private val stateListener = MessageClient.OnMessageReceivedListener { event ->
        when (event.path) {
            PATH_STATS -> {
                // A null result from parse leaves the stats already on screen in place rather than
                // clearing them.
                DoomStats.parse(String(event.data, Charsets.UTF_8)).let { if (it != null) stats.value = it }
            }
            PATH_SHARE_OPEN -> {
                isNavigateMode.value = true
            }
            PATH_SHARE_CLOSED -> {
                isNavigateMode.value = false
            }
            PATH_SHAZAM_ON -> shazamOn.value = true
            PATH_SHAZAM_OFF -> shazamOn.value = false
            // Both paths share one branch; for example /auto/off gives on = false, which is stored
            // in state and written to prefs.
            PATH_AUTO_OFF, PATH_AUTO_ON -> {
                // The phone reports the actual auto-scroll state; cache it.
                val on = event.path == PATH_AUTO_ON
                autoScroll.value = on
                prefs.edit().putBoolean(KEY_AUTO_SCROLL, on).apply()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must come before the query below, or the phone's /auto/on or /auto/off reply could
        // arrive with no listener to take it.
        messageClient.addListener(stateListener)
        // Last known value until the phone answers.
        autoScroll.value = prefs.getBoolean(KEY_AUTO_SCROLL, false)
        // Ask the phone for the current auto-scroll state.
        sendMessage(PATH_AUTO_QUERY, quiet = true)

        setContent {
            MaterialTheme {
                // Reading each .value here subscribes the composition, so any change made by the
                // listener or a button recomposes the controls.
                val navigateMode = isNavigateMode.value
                val autoScrollOn = autoScroll.value
                val shazamActive = shazamOn.value
                val playerStats = stats.value
                // The lambdas capture navigateMode from the current composition and are rebuilt on
                // each recomposition, so the context buttons follow the latest mode. onBack clears
                // navigate mode locally without sending /state/share_closed. onToggleMode flips
                // the state first and then sends the new value, so false becomes true and sends
                // /state/share_open. The stats tap is quiet, so a failed request shows no toast.
                ScrollControls(
                    isNavigateMode = navigateMode,
                    autoScrollOn = autoScrollOn,
                    shazamOn = shazamActive,
                    stats = playerStats,
                    onStatsTap = { sendMessage(PATH_STATS_REQUEST, quiet = true) },
                    onPrev = { sendMessage(PATH_PREVIOUS) },
                    onNext = { sendMessage(PATH_NEXT) },
                    onLeftOrLike = {
                        val isNav = navigateMode
                        sendMessage(if (isNav) PATH_LEFT else PATH_LIKE)
                    },
                    onRightOrShare = {
                        val isNav = navigateMode
                        sendMessage(if (isNav) PATH_RIGHT else PATH_SHARE)
                    },
                    onSelectOrPlay = {
                        val isNav = navigateMode
                        sendMessage(if (isNav) PATH_SELECT else PATH_PAUSE_OR_BACK)
                    },
                    onSend = { sendMessage(PATH_SEND) },
                    onHome = { sendMessage(PATH_GO_HOME) },
                    onReels = { sendMessage(PATH_OPEN_REELS) },
                    onShazam = { sendMessage(PATH_AUTO_SHAZAM) },
                    onBack = {
                        isNavigateMode.value = false
                        sendMessage(PATH_BACK)
                    },
                    onToggleMode = {
                        isNavigateMode.value = !isNavigateMode.value
                        sendMessage(if (isNavigateMode.value) PATH_SHARE_OPEN else PATH_SHARE_CLOSED)
                    },
                    onAutoScroll = {
                        // Optimistic local flip; the phone's /auto/on|off
                        // report corrects it.
                        val turningOn = !autoScroll.value
                        autoScroll.value = turningOn
                        prefs.edit().putBoolean(KEY_AUTO_SCROLL, turningOn).apply()
                        sendMessage(if (turningOn) PATH_AUTO_ON else PATH_AUTO_OFF)
                    }
                )
            }
        }
    }

    /**
     * Sends [path] to every connected node. Failures are shown as a toast
     * unless [quiet] is set.
     */
    private fun sendMessage(path: String, quiet: Boolean = false) {
        // Looks up the connected nodes on every call instead of caching them, so a node that just
        // connected is included.
        scope.launch {
            try {
                val nodes = withContext(Dispatchers.IO) {
                    Wearable.getNodeClient(this@MainActivity).connectedNodes.await()
                }
                // With no nodes, a quiet call ends silently; otherwise the user sees a toast.
                if (nodes.isEmpty()) {
                    if (!quiet) Toast.makeText(this@MainActivity, "Phone not connected", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val client = Wearable.getMessageClient(this@MainActivity)
                withContext(Dispatchers.IO) {
                    // Send to every connected node.
                    for (node in nodes) {
                        // Sends run one after another; if one node's send throws, the remaining
                        // nodes are skipped and the catch below handles it.
                        client.sendMessage(node.id, path, ByteArray(0)).await()
                    }
                }
            } catch (e: Exception) {
                if (!quiet) Toast.makeText(this@MainActivity, "Send failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        // Removed before super.onDestroy so no message reaches the state of a destroyed activity.
        messageClient.removeListener(stateListener)
        super.onDestroy()
    }

    /**
     * Some paths go both ways: /state/share_open, /state/share_closed and /auto/on|off are sent as
     * commands and also received as state reports.
     */
    companion object {
        const val PATH_NEXT = "/scroll/next"
        const val PATH_PREVIOUS = "/scroll/previous"
        const val PATH_LEFT = "/action/left"
        const val PATH_RIGHT = "/action/right"
        const val PATH_SELECT = "/action/select"
        const val PATH_BACK = "/action/back"
        const val PATH_PAUSE_OR_BACK = "/action/pause_or_back"
        const val PATH_LIKE = "/action/like"
        const val PATH_SHARE = "/action/share"
        const val PATH_SEND = "/action/send"
        const val PATH_GO_HOME = "/app/home"
        const val PATH_OPEN_REELS = "/app/open_reels"
        const val PATH_AUTO_SHAZAM = "/app/auto_shazam"
        const val PATH_SHARE_OPEN = "/state/share_open"
        const val PATH_SHARE_CLOSED = "/state/share_closed"
        const val PATH_STATS = "/stats"
        const val PATH_STATS_REQUEST = "/stats/request"
        const val PATH_AUTO_ON = "/auto/on"
        const val PATH_AUTO_OFF = "/auto/off"
        const val PATH_AUTO_QUERY = "/auto/query"
        const val PATH_SHAZAM_ON = "/shazam/on"
        const val PATH_SHAZAM_OFF = "/shazam/off"
        private const val PREFS = "doomscroller"
        private const val KEY_AUTO_SCROLL = "auto_scroll"
    }
}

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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SlowMotionVideo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.Text
import kotlinx.coroutines.delay
import kotlin.math.atan2
import kotlin.math.hypot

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
                DoomStats.parse(String(event.data, Charsets.UTF_8))?.let { stats.value = it }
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
                // navigate mode locally without sending /state/share_closed. onModeToggle flips
                // the state first and then sends the new value, so false becomes true and sends
                // /state/share_open. The stats tap is quiet, so a failed request shows no toast.
                ScrollControls(
                    isNavigateMode = navigateMode,
                    isAutoOn = autoScrollOn,
                    isShazamOn = shazamActive,
                    stats = playerStats,
                    onRequestStats = { sendMessage(PATH_STATS_REQUEST, quiet = true) },
                    onUp = { sendMessage(PATH_PREVIOUS) },
                    onDown = { sendMessage(PATH_NEXT) },
                    onLeft = { sendMessage(if (navigateMode) PATH_LEFT else PATH_LIKE) },
                    onRight = { sendMessage(if (navigateMode) PATH_RIGHT else PATH_SHARE) },
                    onSelect = { sendMessage(if (navigateMode) PATH_SELECT else PATH_PAUSE_OR_BACK) },
                    onSend = { sendMessage(PATH_SEND) },
                    onQuit = { sendMessage(PATH_GO_HOME) },
                    onOpenReels = { sendMessage(PATH_OPEN_REELS) },
                    onShazam = { sendMessage(PATH_AUTO_SHAZAM) },
                    onBack = {
                        isNavigateMode.value = false
                        sendMessage(PATH_BACK)
                    },
                    onModeToggle = {
                        isNavigateMode.value = !isNavigateMode.value
                        sendMessage(if (isNavigateMode.value) PATH_SHARE_OPEN else PATH_SHARE_CLOSED)
                    },
                    onAutoToggle = {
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

/*
 * Draws a round watch control surface in Compose and turns taps on it into the caller's callbacks.
 * ScrollControls hosts a three-page horizontal pager: pages 0 and 1 render OrbitPage, as the
 * control and auto-scroll variants, and page 2 renders StatsPage, with dots marking the current
 * page. OrbitPage paints four ring segments on a Canvas and maps each press to a Segment through
 * segmentAt. Icons and center buttons are offset from the center in units of a 400-unit design,
 * scaled to the smaller screen side. Share mode, driven by isNavigateMode, pins the pager to page
 * 0, locks swiping and relabels the ring, while stats are polled only while page 2 is current.
 */
// ── Geometry (400×400 visual design) ─────────────────────────────────────

private const val RING_INNER      = 140f
/**
 * The outer radius is used by both the orbit ring and the stats page outline, so the pages line up
 * when swiping.
 */
private const val RING_OUTER      = 188f
/**
 * The icon radius is the midpoint of the ring band, (140 + 188) / 2 = 164, so ring icons sit
 * centered across its width.
 */
private const val RING_ICON_R     = 164f
private const val SEGMENT_SWEEP   = 90f - 14f  // 76°, 14° gap between segments
/**
 * Vertical offset of the main center button in design units, multiplied by sc at use; a negative
 * value moves it up.
 */
private const val CENTER_Y        = -4f
/**
 * At sc = 0.5 this places the page dots 31 dp below center.
 */
private const val DOTS_Y          = 62f

// ── Palette ──────────────────────────────────────────────────────────────

private val Ground      = Color(0xFF0A0B0E)
/**
 * The neutral segment fill, also used for the stats-page outline and for every segment in share
 * mode.
 */
private val Tonal       = Color(0xFF1D2027)
private val TonalHigh   = Color(0xFF2A2E37)
private val OnDark      = Color(0xFFE9ECF2)
private val Muted       = Color(0xFF3A3F4A)
private val LikePink    = Color(0xFFFF5C8A)
private val LikeTonal   = Color(0xFF3A1624)
private val ShareBlue   = Color(0xFF4DA3FF)
private val ShareTonal  = Color(0xFF12263D)
private val ShareText   = Color(0xFF8CC4FF)
private val OnBlue      = Color(0xFF06121F)
private val GreenTonal  = Color(0xFF11281B)
private val Green       = Color(0xFF3DDC84)
private val GreenText   = Color(0xFFA7F3C4)
private val OnGreen     = Color(0xFF04140A)
private val ShazamBlue  = Color(0xFF0088FF)
/**
 * Gradient stops for the Reels launch button, spread in list order by Brush.linearGradient.
 */
private val InstaGradient = listOf(
    Color(0xFFFEDA75), Color(0xFFFA7E1E), Color(0xFFD62976), Color(0xFF962FBF), Color(0xFF4F5BD5)
)

/**
 * Maps a touch in Canvas pixels to the ring quadrant it falls in, or null inside the dead zone.
 * The scale assumes the 400-unit design spans the width: on a 200 px square canvas, scale is 0.5
 * and the dead-zone radius is 63 px. Touches beyond RING_OUTER are not rejected, so the whole
 * square outside the dead zone is live.
 */
internal fun segmentAt(touch: Offset, size: IntSize): Segment? {
    val scale = size.width / 400f
    val cx    = size.width  / 2f
    val cy    = size.height / 2f
    val dx    = touch.x - cx
    val dy    = touch.y - cy
    val dist  = hypot(dx, dy)
    if (dist < 126f * scale) return null  // dead zone in the middle of the ring
    // Screen y grows downward, so a touch straight above center has dx = 0 and dy < 0, and atan2
    // returns -90°, which maps to Up. Results run from -180° to 180°.
    val angle = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
    // Ranges are checked in order, so a boundary angle goes to the earlier branch: exactly -45° is
    // Up, 45° is Right and 135° is Down. Everything beyond ±135° falls through to Left.
    return when {
        angle >= -135f && angle <= -45f -> Segment.Up
        angle >= -45f  && angle <= 45f  -> Segment.Right
        angle >= 45f   && angle <= 135f -> Segment.Down
        else                            -> Segment.Left
    }
}

// ── Main composable ───────────────────────────────────────────────────────

@Composable
fun ScrollControls(
    isNavigateMode: Boolean,
    isAutoOn: Boolean,
    isShazamOn: Boolean,
    stats: DoomStats?,
    onRequestStats: () -> Unit,
    onUp: () -> Unit, onDown: () -> Unit, onLeft: () -> Unit, onRight: () -> Unit,
    onSelect: () -> Unit, onSend: () -> Unit,
    onQuit: () -> Unit, onOpenReels: () -> Unit, onShazam: () -> Unit,
    onBack: () -> Unit, onModeToggle: () -> Unit, onAutoToggle: () -> Unit
) {
    // Page 0 is the control orbit, page 1 the auto-scroll orbit and page 2 the stats page. The
    // fixed count of 3 matches the dot loop below.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { 3 })

    // Entering share mode snaps the pager back to the control page.
    LaunchedEffect(isNavigateMode) {
        // Together with userScrollEnabled = !isNavigateMode, this keeps share mode on page 0.
        // Turning the flag off re-runs the effect but does not move the pager.
        if (isNavigateMode) pagerState.animateScrollToPage(0)
    }
    // Refresh the stats whenever that page is showing (immediately + every 5s). Cancels as soon
    // as you swipe away, so we're not polling needlessly in the background.
    LaunchedEffect(pagerState.currentPage) {
        if (pagerState.currentPage == 2) {
            // The call only requests data; fresh values come back through the stats parameter and
            // recompose StatsPage.
            while (true) { onRequestStats(); delay(5_000) }
        }
    }

    BoxWithConstraints(
        Modifier.fillMaxSize().background(Ground),
        contentAlignment = Alignment.Center
    ) {
        // sc is dp per design unit. A 200 × 220 dp screen gives 200 / 400 = 0.5 dp, so DOTS_Y puts
        // the dots 31 dp below center.
        val sc = min(maxWidth, maxHeight) / 400f

        // The dots row is a later child of the same centered box, so it draws on top of whichever
        // page is showing.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !isNavigateMode
        ) { page ->
            if (page == 2) {
                StatsPage(stats)
            } else {
                OrbitPage(
                    isAutoPage = page == 1, isShare = isNavigateMode,
                    isAutoOn = isAutoOn, isShazamOn = isShazamOn,
                    onUp = onUp, onDown = onDown, onLeft = onLeft, onRight = onRight,
                    onSelect = onSelect, onSend = onSend,
                    onQuit = onQuit, onOpenReels = onOpenReels, onShazam = onShazam,
                    onBack = onBack, onModeToggle = onModeToggle, onAutoToggle = onAutoToggle
                )
            }
        }

        // Page-indicator dots (hidden during share mode — no swipe there)
        if (!isNavigateMode) {
            Row(
                modifier = Modifier.offset(y = sc * DOTS_Y),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Indexed by page number: the active dot takes its page's accent color and grows
                // from 5 to 7 dp, while the others stay Muted.
                val dotColors = listOf(OnDark, Green, ShareBlue)
                repeat(3) { i ->
                    val active = pagerState.currentPage == i
                    Box(
                        modifier = Modifier
                            .size(if (active) 7.dp else 5.dp)
                            .clip(CircleShape)
                            .background(if (active) dotColors[i] else Muted)
                    )
                }
            }
        }
    }
}

/** Stats page: today's reel count and scroll time, plus all-time totals from the phone. */
@Composable
private fun StatsPage(stats: DoomStats?) {
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val sc = min(maxWidth, maxHeight) / 400f
        Canvas(Modifier.size(min(maxWidth, maxHeight))) {
            // Decorative outline at the orbit ring's outer radius, matching the ring position on
            // the other pages; the 2 dp stroke is converted to pixels.
            drawCircle(color = Tonal, radius = size.width * RING_OUTER / 400f, style = Stroke(width = 2.dp.toPx()))
        }
        // ── Two big stats, side-by-side. ──
        ModeChip(
            "Stats", ShareBlue, ShareTonal, ShareText,
            "Statistiques", null,
            Modifier.offset(y = -sc * 110f)
        )
        Row(
            modifier = Modifier.offset(y = -sc * 18f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Null stats, meaning nothing received yet, shows an em dash in both blocks, and the
            // footer below switches to a waiting message.
            StatBlock(stats?.todayReels?.toString() ?: "—", "reels today", LikePink, 28)
            // A 1 × 34 dp vertical divider between the two stat blocks.
            Box(Modifier.size(width = 1.dp, height = 34.dp).background(Muted))
            StatBlock(stats?.let { formatDuration(it.todaySecs) } ?: "—", "scrolled", ShareBlue, 22)
        }
        Text(
            stats?.let { "All time  ${it.totalReels} · ${formatDuration(it.totalSecs)}" } ?: "Waiting for phone…",
            modifier = Modifier.offset(y = 38f * sc),
            color = Color(0xFF8A90A0), fontSize = 11.sp
        )
    }
}

// Formats seconds as "Xm", or "Xh MMm" once past an hour.
private fun formatDuration(secs: Long): String {
    // Splits into whole hours and leftover minutes, dropping seconds. 3725 gives hours 1 and
    // minutes (3725 % 3600) / 60 = 2, so "1h 02m", while 59 gives "0m".
    val hours = secs / 3600
    // % and / share precedence and evaluate left to right, so this is the remainder after whole
    // hours, divided into minutes.
    val minutes = secs % 3600 / 60
    // Minutes are zero-padded only in the hour form.
    return if (hours > 0) "${hours}h ${minutes.toString().padStart(2, '0')}m" else "${minutes}m"
}

@Composable
private fun StatBlock(value: String, label: String, color: Color, sizeSp: Int) {
    // Stacks the value over its caption, centered; the caption uses the same gray as the stats
    // footer.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = sizeSp.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color(0xFF8A90A0), fontSize = 10.sp)
    }
}

// ── Orbit page (shared between control mode and auto-scroll mode) ─────────

@Composable
private fun OrbitPage(
    isAutoPage: Boolean,
    isShare: Boolean,
    isAutoOn: Boolean,
    isShazamOn: Boolean,
    onUp: () -> Unit, onDown: () -> Unit, onLeft: () -> Unit, onRight: () -> Unit,
    onSelect: () -> Unit, onSend: () -> Unit,
    onQuit: () -> Unit, onOpenReels: () -> Unit, onShazam: () -> Unit,
    onBack: () -> Unit, onModeToggle: () -> Unit, onAutoToggle: () -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // Every tap on this page gives this haptic tick before its callback.
    fun click() = haptic.performHapticFeedback(HapticFeedbackType.LongPress)

    // Tap-only interaction: highlight the segment under the first touch, fire
    // its callback immediately, then reset the highlight on finger-up. Dragging
    // across segments while keeping the finger down does nothing — each scroll
    // requires lifting and tapping again.
    val segState = remember { mutableStateOf<Segment?>(null) }

    // Haptic tick, then the segment's callback.
    fun fire(s: Segment) {
        click()
        when (s) {
            Segment.Up    -> onUp()
            Segment.Down  -> onDown()
            Segment.Left  -> onLeft()
            Segment.Right -> onRight()
        }
    }
    // pointerInput is keyed on Unit, so its gesture coroutine starts once and would otherwise keep
    // the first composition's fire and callbacks. Reading updatedFire inside it always calls the
    // latest fire, with the current onUp and related callbacks. A lambda, not ::fire: references to
    // the same function compare equal, so the state would keep the first one.
    val updatedFire by rememberUpdatedState<(Segment) -> Unit> { fire(it) }

    // On the auto page all four segments are green-tonal, and in share mode all are Tonal. Only
    // the plain control page gives Left the like tone and Right the share tone. Reading
    // segState.value here makes the Canvas redraw when the pressed segment changes.
    fun segColor(segment: Segment): Color {
        val base = when {
            isAutoPage  -> GreenTonal
            isShare     -> Tonal
            segment == Segment.Left  -> LikeTonal
            segment == Segment.Right -> ShareTonal
            else        -> Tonal
        }
        // Selected segment lifts toward white for an unambiguous lit look.
        return if (segState.value == segment) lerp(base, Color.White, 0.14f) else base
    }

    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val sc = min(maxWidth, maxHeight) / 400f

        // The Canvas is a square of the smaller side, so the size handed to segmentAt is square
        // and its width-based scale holds on both axes.
        Canvas(
            Modifier.size(min(maxWidth, maxHeight))
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // requireUnconsumed = false in the Initial pass lets the ring see a press
                        // even if another handler has already consumed it.
                        val down = awaitFirstDown(
                            requireUnconsumed = false,
                            pass = PointerEventPass.Initial
                        )
                        // Presses in the dead zone return before any highlight or callback, so
                        // nothing waits for their release.
                        val s = segmentAt(down.position, size) ?: return@awaitEachGesture
                        var activePointerId = down.id
                        segState.value = s
                        // The callback fires on touch-down, not release, and holding the finger
                        // down never repeats it.
                        updatedFire(s)
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            // Follows the first finger; if it is absent from the event, tracking
                            // moves to any still-pressed pointer, and with none pressed the loop
                            // ends.
                            val activePointer =
                                event.changes.firstOrNull { it.id == activePointerId }
                                    ?: event.changes.firstOrNull { it.pressed }
                                    ?: break
                            activePointerId = activePointer.id
                            // Consuming the tracked pointer's changes in the Initial pass marks
                            // its moves as used, so the pager does not treat a press that began on
                            // the ring as a swipe.
                            activePointer.consume()

                            val releasedPointers = event.changes.filter { !it.pressed }

                            // A release of any other finger is ignored; only the tracked pointer
                            // lifting ends the gesture.
                            if (releasedPointers.any { it.id == activePointerId }) {
                                break
                            }
                        }
                        // Clears the highlight on both exits from the loop: release of the tracked
                        // pointer, or no pressed pointer left.
                        segState.value = null
                    }
                }
        ) {
            // Pixels per design unit, from the canvas width.
            val scale  = size.width / 400f
            val outer  = RING_OUTER * scale
            val inner  = RING_INNER * scale

            for (seg in Segment.entries) {
                val path = Path().apply {
                    // The outer arc runs from seg.startAngle for 76°, and forceMoveTo = true
                    // starts a fresh contour there. The inner arc runs back the other way, so its
                    // start joins the outer end with a straight edge, and close() joins the inner
                    // end to the outer start, forming one annular wedge.
                    arcTo(Rect(center, outer), seg.startAngle, SEGMENT_SWEEP, true)
                    arcTo(Rect(center, inner), seg.startAngle + SEGMENT_SWEEP, -SEGMENT_SWEEP, false)
                    close()
                }
                drawPath(path, segColor(seg), style = Fill)
                // The same path is stroked 14 units wide in the same color with round joins. This
                // adds 7 units on each side and rounds the corners, so a segment spans about 133
                // to 195 units. At radius 140 the 14° gap, about 34 units of arc, narrows to about
                // 20.
                drawPath(path, segColor(seg),
                    style = Stroke(width = 14f * scale, join = StrokeJoin.Round))
            }
        }

        // Up / Down chevrons — mode-aware labels
        // Monochrome arrows: glyph carries the direction, color stops competing with the accent colors.
        val arrowTint  = if (isAutoPage) GreenText else OnDark
        // Icons are offset from the box center along the axes at RING_ICON_R, mid-band on the up,
        // down, left and right sides. Their descriptions change with share mode.
        RingIcon(Icons.Rounded.KeyboardArrowUp,   arrowTint, 44f * sc,
            if (isShare) "Contact au-dessus" else "Reel précédent", y = -sc * RING_ICON_R)
        RingIcon(Icons.Rounded.KeyboardArrowDown, arrowTint, 44f * sc,
            if (isShare) "Contact en dessous" else "Reel suivant", y = sc * RING_ICON_R)

        // Left / Right — like/share in control mode, arrows in share mode
        if (isShare) {
            RingIcon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft,  OnDark, 44f * sc, "Gauche",  x = -sc * RING_ICON_R)
            RingIcon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, OnDark, 44f * sc, "Droite", x = sc * RING_ICON_R)
        } else {
            // Outside share mode, the auto page turns both side icons green. Heart and share
            // glyphs are drawn at 36 and 34 units, a little smaller than the 44-unit arrows.
            RingIcon(Icons.Rounded.Favorite, if (isAutoPage) Green else LikePink,  36f * sc, "J'aime",   x = -sc * RING_ICON_R)
            RingIcon(Icons.Rounded.Share,    if (isAutoPage) Green else ShareBlue, 34f * sc, "Partager", x = sc * RING_ICON_R)
        }

        // ── Center content ────────────────────────────────────────────────
        if (isAutoPage) {
            // isAutoPage is tested before isShare, so page 1 always gets the auto layout whenever
            // it is composed.
            ModeChip("Auto", if (isAutoOn) Green else Muted, GreenTonal, GreenText,
                if (isAutoOn) "Défilement auto activé" else "Défilement auto désactivé", null, Modifier.offset(y = -sc * 80f))
            // The same 108-unit size and CENTER_Y as the Pause button, so the center control keeps
            // its place across pages 0 and 1.
            AutoToggle(isAutoOn, onAutoToggle, 108f * sc, 38f * sc,
                Modifier.offset(y = sc * CENTER_Y))
        } else if (isShare) {
            // This chip leaves share mode through onModeToggle, the same callback the Reels chip
            // uses to enter it.
            ModeChip("Share", ShareBlue, ShareTonal, ShareText,
                "Mode partage", onModeToggle, Modifier.offset(y = -sc * 88f))

            // ✓ center — confirm
            RoundButton(Icons.Rounded.Check, "Sélectionner",
                onSelect, 96f * sc, ShareBlue, OnBlue, 42f * sc,
                Modifier.offset(y = -sc * 12f))

            // Back + Send in a single row BELOW the ✓.
            // Back — tonal high, slate. Send — light fill, dark icon.
            RoundButton(Icons.AutoMirrored.Rounded.ArrowBack, "Retour",
                onBack,  56f * sc, TonalHigh, OnDark, 26f * sc,
                Modifier.offset(x = -sc * 40f, y = 88f * sc))
            // Back and Send centers are 80 units apart and each has radius 28, leaving a 24-unit
            // gap between them, 88 units below center.
            RoundButton(Icons.AutoMirrored.Rounded.Send, "Envoyer",
                onSend,  56f * sc, OnDark, Ground, 24f * sc,
                Modifier.offset(x = sc * 40f, y = 88f * sc))
        } else {
            // The chip on the control page; tapping it calls onModeToggle with a haptic tick.
            ModeChip("Reels", LikePink, Tonal, Color(0xFFC9CDD6),
                "Mode reels", onModeToggle, Modifier.offset(y = -sc * 80f))
            // Here onSelect is bound to Pause; in share mode the same callback sits on the check
            // button.
            RoundButton(Icons.Rounded.Pause, "Pause",
                onSelect, 108f * sc, OnDark, Ground, 42f * sc,
                Modifier.offset(y = sc * CENTER_Y))
            // Side buttons sit 96 units from center. With radius 27 beside the 54-radius center
            // button, the gap between them is 96 − 54 − 27 = 15 units.
            RoundButton(Icons.Rounded.Home, "Quitter Instagram",
                onQuit, 54f * sc, TonalHigh, OnDark, 26f * sc,
                Modifier.offset(x = -sc * 96f, y = sc * CENTER_Y))
            // brush is set, so the gradient replaces the LikePink background inside RoundButton.
            RoundButton(Icons.Rounded.SlowMotionVideo, "Ouvrir les Reels Instagram",
                onOpenReels, 54f * sc, LikePink, Color.White, 28f * sc,
                Modifier.offset(x = sc * 96f, y = sc * CENTER_Y),
                brush = Brush.linearGradient(InstaGradient))
            // Auto Shazam toggle.
            RoundButton(Icons.Rounded.GraphicEq,
                if (isShazamOn) "Désactiver Auto Shazam" else "Lancer Auto Shazam",
                onShazam,
                48f * sc,
                if (isShazamOn) ShazamBlue else TonalHigh,
                if (isShazamOn) Color.White else ShazamBlue,
                26f * sc,
                Modifier.offset(y = sc * 96f))
        }
    }
}

// ── Composables ───────────────────────────────────────────────────────────

@Composable
private fun RingIcon(
    icon: ImageVector, tint: Color, size: Dp, desc: String,
    x: Dp = 0.dp, y: Dp = 0.dp
) = Icon(icon, desc, Modifier.offset(x, y).size(size), tint = tint)

/**
 * A 68 × 26 dp pill with a colored dot and a label. Its size is in fixed dp, not scaled by sc. It
 * becomes clickable, with a haptic tick, only when onClick is non-null; the Stats page passes
 * null. desc gives the whole chip one spoken label.
 */
@Composable
private fun ModeChip(
    label: String, dotColor: Color, bg: Color, textColor: Color,
    desc: String, onClick: (() -> Unit)?, modifier: Modifier
) {
    val haptic = LocalHapticFeedback.current
    Row(
        modifier.size(width = 68.dp, height = 26.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(bg)
            .then(if (onClick != null) Modifier.clickable {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onClick()
            } else Modifier)
            .semantics { contentDescription = desc },
        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(dotColor))
        Text(label, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A circular on/off switch. When on, the fill is Green and the icon and text are OnGreen; when
 * off, the fill is GreenTonal and they turn Green, so the colors swap. The icon has no description
 * of its own, and the box semantics carry an action phrase that flips with the state.
 */
@Composable
private fun AutoToggle(
    isAutoOn: Boolean, onToggle: () -> Unit, size: Dp, iconSize: Dp, modifier: Modifier
) {
    val haptic = LocalHapticFeedback.current
    val onIconColor = if (isAutoOn) OnGreen else Green
    Box(
        modifier.size(size).clip(CircleShape)
            .background(if (isAutoOn) Green else GreenTonal)
            .clickable {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onToggle()
            }
            .semantics { contentDescription = if (isAutoOn) "Désactiver le défilement auto" else "Activer le défilement auto" },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Rounded.Autorenew, contentDescription = null,
                modifier = Modifier.size(iconSize), tint = onIconColor)
            Text(if (isAutoOn) "ON" else "OFF", color = onIconColor,
                fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A circle of diameter size with a centered icon; a non-null brush replaces bg entirely. Each
 * click gives the haptic tick before onClick, and desc becomes the icon's content description.
 */
@Composable
private fun RoundButton(
    icon: ImageVector, desc: String, onClick: () -> Unit, size: Dp,
    bg: Color, iconColor: Color, iconSize: Dp, modifier: Modifier,
    brush: Brush? = null
) {
    val haptic = LocalHapticFeedback.current
    Box(
        modifier.size(size).clip(CircleShape)
            .then(if (brush != null) Modifier.background(brush) else Modifier.background(bg))
            .clickable {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onClick()
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, desc, Modifier.size(iconSize), tint = iconColor)
    }
}

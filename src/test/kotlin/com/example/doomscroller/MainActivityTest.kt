/*
 * One test for each job the app offers: MainActivity launched under Robolectric, driven through
 * its Compose UI, with the Data Layer stand-in's Phone as the other end.
 */
package com.example.doomscroller

import android.content.Context
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Runs under Robolectric on a round watch screen of 227 by 227 dp. Each test drives MainActivity
 * through its Compose UI and checks the in-memory Phone in the Wearable package.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round-watch")
class MainActivityTest {
    /**
     * Launches a fresh MainActivity before each test. Each launch registers a message listener on
     * Phone.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Phone is one object shared by every test in the process, so this clears what was sent,
     * restores the single node "phone" and removes any failure. The next test then starts with one
     * connected phone.
     */
    @After fun resetPhone() = Phone.reset()

    private fun tap(description: String) = app.onNodeWithContentDescription(description).performClick()

    /** Waits for [condition], running the main looper, where sends resume between their IO steps. */
    private fun waitFor(condition: () -> Boolean) =
        app.waitUntil(2_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Waits up to 2 seconds for the pair (node, path) to appear in Phone.sent and fails the test
     * on timeout. The default node matches the id of Phone.phoneNode.
     */
    private fun assertSent(path: String, node: String = "phone") = waitFor { (node to path) in Phone.sent }

    /**
     * Counts stats requests sent to any node. The stats test compares this count before and after
     * the clock moves.
     */
    private fun requests() = Phone.sent.count { it.second == MainActivity.PATH_STATS_REQUEST }

    /**
     * This is the preferences file that the tests read the "auto_scroll" key from.
     */
    private fun prefs() = app.activity.getSharedPreferences("doomscroller", Context.MODE_PRIVATE)

    private fun deliver(path: String, data: String = "") {
        // Phone.deliver only posts the event to the main looper. Waiting for idle lets the
        // listener run and the UI recompose before the next assertion.
        Phone.deliver(path, data.toByteArray())
        app.waitForIdle()
    }

    /** Swipes to the next page from the ring's dead zone, where no segment takes the touch. */
    private fun swipeToNextPage() = app.onRoot().performTouchInput {
        // The swipe runs right to left, from a quarter of the width right of the centre to 45%
        // left of it. It stays a tenth of the height above the centre.
        swipe(Offset(centerX + width * 0.25f, centerY - height * 0.1f), Offset(centerX - width * 0.45f, centerY - height * 0.1f))
    }

    @Test
    fun startsOnTheControlPageKeepingTheScreenOn() {
        app.onNodeWithContentDescription("Mode reels").assertExists()
        app.onNodeWithContentDescription("Pause").assertExists()
        val flags = app.activity.window.attributes.flags
        // The activity must set FLAG_KEEP_SCREEN_ON on its window.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val info = app.activity.applicationInfo
        assertEquals("DoomScroller", app.activity.packageManager.getApplicationLabel(info))
        assertEquals(R.mipmap.ic_launcher, info.icon)
    }

    @Test
    fun upAndDownScrollOnEveryConnectedNode() {
        // Adds a second connected node so the test can check that a single tap sends to both
        // nodes.
        Phone.nodes.add(object : Node { override val id = "tablet" })
        tap("Reel précédent")
        assertSent(MainActivity.PATH_PREVIOUS)
        assertSent(MainActivity.PATH_PREVIOUS, "tablet")
        tap("Reel suivant")
        assertSent(MainActivity.PATH_NEXT)
        assertSent(MainActivity.PATH_NEXT, "tablet")
    }

    @Test
    fun controlModeLikesSharesAndPauses() {
        tap("J'aime")
        assertSent(MainActivity.PATH_LIKE)
        tap("Partager")
        assertSent(MainActivity.PATH_SHARE)
        tap("Pause")
        assertSent(MainActivity.PATH_PAUSE_OR_BACK)
    }

    @Test
    fun shareModeNavigatesContactsAndLocksThePager() {
        // Tapping the mode button sends SHARE_OPEN and swaps the ring to contact navigation.
        tap("Mode reels")
        assertSent(MainActivity.PATH_SHARE_OPEN)
        app.onNodeWithContentDescription("Contact au-dessus").assertExists()
        tap("Gauche")
        assertSent(MainActivity.PATH_LEFT)
        tap("Droite")
        assertSent(MainActivity.PATH_RIGHT)
        tap("Sélectionner")
        assertSent(MainActivity.PATH_SELECT)
        tap("Envoyer")
        assertSent(MainActivity.PATH_SEND)
        // The swipe must not change page while share mode is on. The same mode button, now
        // labelled "Mode partage", is still there afterwards.
        swipeToNextPage()
        app.onNodeWithContentDescription("Mode partage").assertExists()
        tap("Mode partage")
        assertSent(MainActivity.PATH_SHARE_CLOSED)
        app.onNodeWithContentDescription("Reel précédent").assertExists()

        tap("Mode reels")
        // Retour sends BACK and also leaves share mode, so the reels button returns and swiping
        // works again.
        tap("Retour")
        assertSent(MainActivity.PATH_BACK)
        app.onNodeWithContentDescription("Mode reels").assertExists()
        swipeToNextPage()
        app.onNodeWithContentDescription("Activer le défilement auto").assertExists()
    }

    @Test
    fun appButtonsQuitOpenReelsAndStartShazam() {
        tap("Quitter Instagram")
        assertSent(MainActivity.PATH_GO_HOME)
        tap("Ouvrir les Reels Instagram")
        assertSent(MainActivity.PATH_OPEN_REELS)
        tap("Lancer Auto Shazam")
        assertSent(MainActivity.PATH_AUTO_SHAZAM)
    }

    @Test
    fun autoScrollToggleFlipsSavesAndSends() {
        // Every launch asks the phone for the auto-scroll state.
        assertSent(MainActivity.PATH_AUTO_QUERY)
        swipeToNextPage()
        tap("Activer le défilement auto")
        app.onNodeWithText("ON").assertExists()
        assertTrue(prefs().getBoolean("auto_scroll", false))
        assertSent(MainActivity.PATH_AUTO_ON)

        // Clearing Phone.sent makes the next assertion prove that the recreated activity sends its
        // own query. After recreation the button offers "Désactiver", because the saved ON state
        // is restored.
        Phone.sent.clear()
        app.activityRule.scenario.recreate()
        assertSent(MainActivity.PATH_AUTO_QUERY)
        tap("Désactiver le défilement auto")
        app.onNodeWithText("OFF").assertExists()
        assertSent(MainActivity.PATH_AUTO_OFF)
    }

    @Test
    fun statsPageRequestsEveryFiveSecondsAndShowsTheFigures() {
        swipeToNextPage()
        swipeToNextPage()
        app.onNodeWithText("Waiting for phone…").assertExists()
        waitFor { requests() == 1 }
        // Moving the Compose clock 5,000 ms forward must trigger exactly one more request.
        app.mainClock.advanceTimeBy(5_000)
        waitFor { requests() == 2 }

        // The line "3,120,40,3725" gives 120 and 3725 as seconds. 120 s shows as "2m". 3725 s is
        // 62 min 5 s, which shows as "1h 02m" next to the all-time count 40.
        deliver(MainActivity.PATH_STATS, "3,120,40,3725")
        app.onNodeWithText("reels today").assertExists()
        app.onNodeWithText("2m").assertExists()
        app.onNodeWithText("All time  40 · 1h 02m").assertExists()
        // A line with three fields is rejected, so the figures already shown stay on screen.
        deliver(MainActivity.PATH_STATS, "3,120,40")
        app.onNodeWithText("All time  40 · 1h 02m").assertExists()
    }

    @Test
    fun phoneReportsSetShareModeShazamAndAutoScroll() {
        // A SHARE_OPEN from the phone enters share mode without any tap.
        deliver(MainActivity.PATH_SHARE_OPEN)
        app.onNodeWithContentDescription("Mode partage").assertExists()
        deliver(MainActivity.PATH_SHARE_CLOSED)
        deliver(MainActivity.PATH_SHAZAM_ON)
        app.onNodeWithContentDescription("Désactiver Auto Shazam").assertExists()
        deliver(MainActivity.PATH_SHAZAM_OFF)
        app.onNodeWithContentDescription("Lancer Auto Shazam").assertExists()
        deliver(MainActivity.PATH_AUTO_ON)
        assertTrue(prefs().getBoolean("auto_scroll", false))
        swipeToNextPage()
        app.onNodeWithText("ON").assertExists()
        deliver(MainActivity.PATH_AUTO_OFF)
        app.onNodeWithText("OFF").assertExists()
        // The default true makes this check prove that false was stored, not just that the key is
        // missing.
        assertTrue(!prefs().getBoolean("auto_scroll", true))
    }

    @Test
    fun failedSendsShowAToast() {
        // With no connected nodes a send cannot start, and the user is told so.
        Phone.nodes.clear()
        tap("Pause")
        waitFor { ShadowToast.getTextOfLatestToast() == "Phone not connected" }
        Phone.nodes.add(Phone.phoneNode)
        // While failure is set, every sendMessage Task fails and its message is shown in the
        // toast.
        Phone.failure = "phone asleep"
        tap("Pause")
        waitFor { ShadowToast.getTextOfLatestToast() == "Send failed: phone asleep" }
    }

    @Test
    fun quietSendsStaySilentOnFailure() {
        // Setting the failure before recreation makes the launch-time auto-scroll query fail as
        // well. The toast count of 1 shows that only the Pause failure was reported.
        Phone.failure = "phone asleep"
        app.activityRule.scenario.recreate()
        tap("Pause")
        waitFor { ShadowToast.getTextOfLatestToast() == "Send failed: phone asleep" }
        // Gives any late failure from a background send time to post its toast before counting.
        Thread.sleep(200)
        app.waitForIdle()
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun listenerLivesFromCreateToDestroy() {
        // Exactly one listener is registered while the activity lives, and destroying the activity
        // removes it.
        assertEquals(1, Phone.listeners.size)
        app.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertEquals(0, Phone.listeners.size)
    }
}

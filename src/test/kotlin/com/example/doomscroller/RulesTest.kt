/*
 * The rules the jobs rest on: reading the phone's stats line and mapping a touch to a ring segment.
 */
package com.example.doomscroller

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    @Test
    fun statsLineNeedsExactlyFourNumbers() {
        // Parsing needs exactly four comma-separated integers. A trailing comma makes a fifth,
        // empty field, so that line gives null, as do three fields or a word.
        assertEquals(DoomStats(3, 120, 40, 9000), DoomStats.parse("3,120,40,9000"))
        assertNull(DoomStats.parse("3,120,40,9000,"))
        assertNull(DoomStats.parse("3,120,40"))
        assertNull(DoomStats.parse("3,two,40,9000"))
    }

    @Test
    fun touchesMapToRingSegments() {
        // On a 200 by 200 box the centre is (100, 100). The centre and (140, 100), 40 px right of
        // it, both fall in the dead zone. (199, 60) lies 99 px right and 40 px up, so it counts as
        // Right.
        val size = IntSize(200, 200)
        assertEquals(Segment.Up, segmentAt(Offset(100f, 10f), size))
        assertEquals(Segment.Right, segmentAt(Offset(190f, 100f), size))
        assertEquals(Segment.Down, segmentAt(Offset(100f, 190f), size))
        assertEquals(Segment.Left, segmentAt(Offset(10f, 100f), size))
        assertNull(segmentAt(Offset(100f, 100f), size))
        assertNull(segmentAt(Offset(140f, 100f), size))
        assertEquals(Segment.Right, segmentAt(Offset(199f, 60f), size))
    }
}

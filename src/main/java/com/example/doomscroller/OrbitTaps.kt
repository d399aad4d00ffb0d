/*
 * Installs orbit tap detection, sending presses to orbitPress and completed taps to onSegment.
 */
package com.example.doomscroller

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.orbitTaps(
    pressed: MutableState<Segment?>,
    onSegment: State<(Segment) -> Unit>,
) {
    // onSegment.value is read at tap time, so the current callback is used, and taps off any
    // segment are dropped.
    detectTapGestures(
        onPress = { orbitPress(this@orbitTaps, pressed, it) },
        onTap = { off -> segmentAt(off, size)?.let { onSegment.value(it) } },
    )
}

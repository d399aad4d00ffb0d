/*
 * Marks the segment under the finger as pressed while the pointer stays down, and clears it on
 * release or cancel.
 */
package com.example.doomscroller

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PressGestureScope.orbitPress(
    pointer: PointerInputScope,
    pressed: MutableState<Segment?>,
    offset: Offset,
) {
    // Presses outside any segment return early and leave pressed untouched.
    val seg = segmentAt(offset, pointer.size) ?: return
    pressed.value = seg           // mark the touched segment as pressed
    tryAwaitRelease()             // suspend until the finger lifts
    pressed.value = null          // clear the press
}

/*
 * Four orbit segments whose start angles step by 90 each.
 */
package com.example.doomscroller

/**
 * The four segments around the orbit, each with its starting angle.
 */
enum class Segment(val startAngle: Float) {
    Up(-128f), Right(-38f), Down(52f), Left(142f)
}

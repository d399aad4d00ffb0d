/*
 * Holds today's and all-time reel counts and seconds, built by parse from a comma string or
 * rejected as null.
 */
package com.example.doomscroller

/** Parsed snapshot of today's + all-time reel stats. */
data class DoomStats(
    val todayReels: Int,
    val todaySecs: Long,
    val totalReels: Int,
    val totalSecs: Long,
) {
    companion object {
        /** Parse "today_reels,today_secs,total_reels,total_secs"; null if malformed. */
        fun parse(s: String): DoomStats? {
            val p = s.split(',')
            // "3,120,40,9000" passes with four fields, while a trailing comma adds an empty fifth
            // field and returns null.
            if (p.size != 4) return null
            return DoomStats(
                p[0].toIntOrNull() ?: return null,
                p[1].toLongOrNull() ?: return null,
                p[2].toIntOrNull() ?: return null,
                p[3].toLongOrNull() ?: return null,
            )
        }
    }
}

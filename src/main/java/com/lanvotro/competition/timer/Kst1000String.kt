/*
 * Builds one string of shots from decoded timer frames, keeping each shot's cumulative
 * centiseconds in index order. Each accepted frame, new or a matching repeat, returns every
 * recorded time in seconds; frames from another string, with a gap, or with inconsistent times
 * return null.
 */
package com.lanvotro.competition.timer

class Kst1000String(private val stringId: Long) {
    private val values = mutableListOf<Int>()

    // A repeated frame must match the recorded shot; a new frame must be the next shot in order.
    fun accept(frame: Kst1000Shot): List<Double>? {
        if (frame.stringId != stringId) return null
        return when {
            frame.index < values.size + 1 -> {
                val known = values[frame.index - 1]
                val previous = if (frame.index > 1) values[frame.index - 2] else 0
                if (known != frame.cumulativeCentiseconds || known - previous != frame.splitCentiseconds) null
                else values.map { it / 100.0 }
            }
            frame.index != values.size + 1 -> null
            else -> {
                val previous = values.lastOrNull() ?: 0
                // Example: with 250 and 410 recorded, index 3 with cumulative 600 and split 190 is
                // added, giving 2.5, 4.1 and 6.0.
                if (frame.cumulativeCentiseconds <= previous ||
                    frame.cumulativeCentiseconds - previous != frame.splitCentiseconds) null
                else {
                    values.add(frame.cumulativeCentiseconds)
                    values.map { it / 100.0 }
                }
            }
        }
    }
}

package com.lanvotro.competition.timer

data class Kst1000Shot(
    val stringId: Long,
    val index: Int,
    val cumulativeCentiseconds: Int,
    val splitCentiseconds: Int
) {
    companion object {
        const val SERVICE = "79C30000-D911-4FEF-BD38-1C8AD3750449"
        const val CHARACTERISTIC = "79C30300-D911-4FEF-BD38-1C8AD3750449"

        // 20-byte frame: bytes 0..3 string id (little endian), byte 4 shot index,
        // bytes 5..10 cumulative time, bytes 11..16 split time, bytes 17..19 zero.
        fun parse(data: ByteArray): Kst1000Shot? {
            // Frames that are not exactly 20 bytes, or whose last three bytes are not zero, are
            // dropped.
            if (data.size != 20 || data.slice(17..19).any { it.toInt() != 0 }) return null
            val index = data[4].toInt() and 0xff
            val cumulative = centiseconds(data, 5) ?: return null
            val split = centiseconds(data, 11) ?: return null
            // Zero times and shot index 0 are rejected. The index byte is read unsigned, so it is
            // 0..255 before this check.
            if (index !in 1..150 || cumulative !in 1..8_640_000 || split !in 1..600_000) return null
            var stringId = 0L
            // The mask stops sign extension. For example, bytes 01 02 00 00 give 0x0201 = 513.
            for (offset in 0..3) stringId = stringId or ((data[offset].toLong() and 0xffL) shl (offset * 8))
            return Kst1000Shot(stringId, index, cumulative, split)
        }

        // Reads six ASCII characters of the form "ddd.dd" as a number of centiseconds.
        private fun centiseconds(data: ByteArray, offset: Int): Int? {
            if (data[offset + 3].toInt() != '.'.code) return null
            var value = 0
            for (i in 0 until 6) {
                // Position 3 is the decimal point checked above, so "012.34" yields 1234.
                if (i == 3) continue
                val digit = data[offset + i].toInt()
                if (digit !in '0'.code..'9'.code) return null
                value = value * 10 + digit - '0'.code
            }
            return value
        }
    }
}

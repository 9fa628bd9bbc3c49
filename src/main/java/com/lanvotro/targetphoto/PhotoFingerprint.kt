package com.lanvotro.targetphoto

import java.security.MessageDigest
import java.util.UUID

/** Content fingerprint of the selected photo's pixel data. */
object PhotoFingerprint {

    /** Hashes a running SHA-256 of "width:height:" plus the pixel
    words in row-major big-endian order. */
    fun identify(
        width: Int,
        height: Int,
        readRow: (Int, IntArray) -> Unit,
    ): String {
        // The cap keeps width * 4 within Int range, since width is at most 200,000,000.
        require(width > 0 && height > 0 && width.toLong() * height <= 200_000_000L)
        val digest = MessageDigest.getInstance("SHA-256")
        // The dimension prefix makes identical pixel words with a different shape hash
        // differently.
        digest.update("$width:$height:".toByteArray(Charsets.UTF_8))
        val pixels = IntArray(width)
        // These buffers are reused for every row, so readRow must fill all width entries.
        val bytes = ByteArray(width * 4)
        for (y in 0 until height) {
            readRow(y, pixels)
            for (x in 0 until width) {
                val p = pixels[x]
                val o = x * 4
                bytes[o] = (p ushr 24).toByte()
                bytes[o + 1] = (p ushr 16).toByte()
                bytes[o + 2] = (p ushr 8).toByte()
                bytes[o + 3] = p.toByte()
            }
            digest.update(bytes)
        }
        return UUID.nameUUIDFromBytes(digest.digest()).toString()
    }
}

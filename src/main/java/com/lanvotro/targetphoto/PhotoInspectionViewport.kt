package com.lanvotro.targetphoto

/** Clamps pan offsets to the range allowed by the current zoom. */
object PhotoInspectionViewport {
    /**
     * The allowed range is -extent*(zoom-1)..0, e.g. extent 100, zoom 1.5 gives -50..0.
     */
    fun pan(value: Float, extent: Float, zoom: Float): Float =
        value.coerceIn(-extent * (zoom - 1f).coerceAtLeast(0f), 0f)
}

package com.lanvotro.competition

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Photo review button composables and a helper that warps a photo onto the target frame.

private fun competitionPerspective(
    bitmap: Bitmap,
    corners: List<Pair<Double, Double>>,
): Bitmap? {
    // Corners are normalized to 0.0...1.0; scale them to the bitmap's pixels.
    if (!CompetitionCameraAlignmentQuad.valid(corners)) return null
    // runCatching catches any Throwable here, so any failure returns null instead of crashing.
    return runCatching {
        // Flattens to x0, y0, x1, y1 and so on. A corner of (0.5, 0.25) on a 4000×3000 bitmap
        // becomes (2000, 750).
        val source = corners.flatMap { listOf((it.first * bitmap.width).toFloat(), (it.second * bitmap.height).toFloat()) }.toFloatArray()
        val width = 600f
        val height = 1_000f
        // Corners go clockwise from top-left and sit 6% in from each side and 5.4% in from top and
        // bottom, here (36, 54) to (564, 946). Source corners must come in the same order.
        val destination = floatArrayOf(width * 0.06f, height * 0.054f, width * 0.94f, height * 0.054f, width * 0.94f, height * 0.946f, width * 0.06f, height * 0.946f)
        val matrix = Matrix()
        // setPolyToPoly returns false when no mapping fits the points, for example when corners
        // coincide. The check then throws, and the caller gets null.
        check(matrix.setPolyToPoly(source, 0, destination, 0, 4))
        val output = Bitmap.createBitmap(width.roundToInt(), height.roundToInt(), Bitmap.Config.ARGB_8888)
        // Output pixels that no source pixel covers stay black.
        Canvas(output).apply { drawColor(android.graphics.Color.BLACK); drawBitmap(bitmap, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)) }
        output
    }.getOrNull()
}

@Composable
private fun PhotoReviewPrimary(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = CompetitionColors.cyan,
            contentColor = Color.Black,
            disabledContainerColor = CompetitionColors.raised,
            disabledContentColor = CompetitionColors.muted,
        ),
    ) { ProvideTextStyle(LocalTextStyle.current.copy(textAlign = TextAlign.Center)) { content() } }
}

@Composable
private fun PhotoReviewSecondary(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, CompetitionColors.muted.copy(alpha = 0.45f)),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = CompetitionColors.background,
            contentColor = CompetitionColors.text,
            disabledContentColor = CompetitionColors.muted.copy(alpha = 0.50f),
        ),
    ) { ProvideTextStyle(LocalTextStyle.current.copy(textAlign = TextAlign.Center)) { content() } }
}

/*
 * Holds the fixed labels for photo review and zoom controls as file-level composable lambdas. Each
 * one emits a single Text with constant wording and captures no state, so it can be passed
 * directly as slot content.
 */
package com.lanvotro.competition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stateless composable slot lambdas kept as file-level singletons, so they have a
// stable identity across recompositions.
//
// ---- Stateless composable slot constants (RowScope lambdas) ----

internal val choosePhotoLabel: @Composable RowScope.() -> Unit = {
    Text("CHOOSE PHOTO")
}

/**
 * The RowScope receiver lets these lambdas fill slots whose content runs inside a Row, such as
 * material3 Button content.
 */
internal val cameraLabel: @Composable RowScope.() -> Unit = {
    Text("CAMERA")
}

internal val inspectZoomLabel: @Composable RowScope.() -> Unit = {
    Text("INSPECT / ZOOM PHOTO")
}

internal val zoomOutLabel: @Composable RowScope.() -> Unit = {
    Text("ZOOM OUT")
}

internal val zoomInLabel: @Composable RowScope.() -> Unit = {
    Text("ZOOM IN")
}

internal val resetLabel: @Composable RowScope.() -> Unit = {
    Text("RESET")
}

internal val backToPhotoReviewLabel: @Composable RowScope.() -> Unit = {
    Text("BACK TO PHOTO REVIEW")
}

/**
 * This is the only label without a RowScope receiver, so it fits a plain composable slot. The
 * range appears only in the text and nothing here enforces it.
 */
internal val roundsFiredLabel: @Composable () -> Unit = {
    Text("Rounds fired in this photo (1\u2013999)")
}

internal val previousLabel: @Composable RowScope.() -> Unit = {
    Text("PREVIOUS")
}

internal val nextLabel: @Composable RowScope.() -> Unit = {
    Text("NEXT")
}

internal val removeLabel: @Composable RowScope.() -> Unit = {
    Text("REMOVE")
}

internal val addOverlapLabel: @Composable RowScope.() -> Unit = {
    Text("ADD OVERLAP")
}

internal val backToScorecardLabel: @Composable RowScope.() -> Unit = {
    Text("BACK TO SCORECARD")
}

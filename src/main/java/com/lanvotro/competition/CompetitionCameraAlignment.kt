package com.lanvotro.competition

import com.lanvotro.targetphoto.RegisteredTargetPhoto

/** Four head corners proposed on a small image: the cardboard landmarks RegisteredTargetPhoto finds. */
object CompetitionCameraTargetProposal {
    fun find(pixels: IntArray, width: Int, height: Int): List<Pair<Double, Double>> =
        RegisteredTargetPhoto.cardboardMask(pixels, width, height)
            ?.let { RegisteredTargetPhoto.landmarks(it).first }
            ?.map { it.x to it.y }
            .orEmpty()
}

/** Four normalized corners that RegisteredTargetPhoto can map onto the target head. */
object CompetitionCameraAlignmentQuad {
    fun valid(corners: List<Pair<Double, Double>>): Boolean =
        corners.all { (x, y) -> x in 0.0..1.0 && y in 0.0..1.0 } &&
            RegisteredTargetPhoto.homography(corners.map { RegisteredTargetPhoto.Point(it.first, it.second) }, RegisteredTargetPhoto.canonical) != null
}

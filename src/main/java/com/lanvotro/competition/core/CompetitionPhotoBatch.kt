/*
 * Keeps camera targets at the indices that PhotoBatchPolicy returns for a photo id. A reviewed
 * photo replaces the earlier entries for its target. A review is checked against a stage's
 * required hit count.
 */
package com.lanvotro.competition.core

import com.lanvotro.targetphoto.PhotoBatchPolicy

object CompetitionPhotoBatch {
    fun retained(targets: List<CameraTarget>, photoID: String): List<CameraTarget> =
        PhotoBatchPolicy.retainedIndices(targets.map { it.targetID }, photoID).map(targets::get)

    fun replacing(targets: List<CameraTarget>, photo: CameraTarget): List<CameraTarget> {
        require(photo.validReviewedObservation)
        return retained(targets, photo.targetID) + photo
    }

    /**
     * Sums each target's a, c, d and miss counts as Long, so 2+0+1+1 matches a requiredHits of 4.
     */
    fun readyForStage(review: CameraReview, requiredHits: Int): Boolean =
        review.validReviewedObservation &&
            review.targets.sumOf { it.counts.a.toLong() + it.counts.c + it.counts.d + it.counts.misses } ==
            requiredHits.toLong()
}

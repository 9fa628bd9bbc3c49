/*
 * Lists the positions of every photo except the current one, after requiring non-blank, unique
 * IDs; require throws IllegalArgumentException otherwise.
 */
package com.lanvotro.targetphoto

object PhotoBatchPolicy {
    fun retainedIndices(photoIDs: List<String>, currentPhotoID: String): List<Int> {
        require(currentPhotoID.isNotBlank() &&
            photoIDs.all { it.isNotBlank() } &&
            photoIDs.distinct().size == photoIDs.size)
        return photoIDs.indices.filter { photoIDs[it] != currentPhotoID }
    }
}

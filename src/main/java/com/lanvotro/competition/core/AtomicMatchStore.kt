/*
 * Stores a MatchLibrary as JSON in one file, guarding each operation with a lock shared by every
 * store on the same path in this process. load decodes the file and creates an initial library
 * when the file is absent. save encodes the library, re-decodes it, writes a synced temporary
 * sibling and atomically moves it over the target. update, saveScore and modify run load, a
 * transform and save under that same lock, so callers in this process cannot interleave them.
 */
package com.lanvotro.competition.core

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns archive file I/O.
 *
 * Save always writes a complete sibling file and atomically replaces the
 * original only after the temporary file is durable. This avoids observing
 * or leaving a partial archive after I/O failure or process death.
 */
class AtomicMatchStore(
    val file: File,
    private val beforeReplace: (() -> Unit)? = null,
) {

    /**
     * Keyed by canonical path, so stores built from different spellings of one file share a
     * monitor.
     */
    private val lock: Any = locks.computeIfAbsent(file.canonicalPath) { Any() }

    fun load(): MatchLibrary = synchronized(lock) {
        if (!file.exists()) {
            // Calling save inside this block works because JVM monitors are reentrant.
            return MatchLibrary.initial().also(::save)
        }
        // Rejects directories and anything over MAX_BYTES before reading the whole file into
        // memory.
        require(file.isFile && file.length() <= MAX_BYTES) { "Invalid archive file" }
        return CompetitionJson.decode(file.readText())
    }

    fun save(library: MatchLibrary): Path = synchronized(lock) {
        require(library.valid) { "Invalid match library" }
        val json = CompetitionJson.encode(library)
        CompetitionJson.decode(json) // prove the exact bytes are valid
        val bytes = json.toByteArray()
        require(bytes.size <= MAX_BYTES)

        val directory = file.absoluteFile.parentFile!!
        require(directory.isDirectory || directory.mkdirs())
        // Created in the target's own directory so the move below is a same-filesystem rename,
        // which ATOMIC_MOVE relies on.
        val temporary = File.createTempFile(".competition-", ".tmp", directory)
        try {
            temporary.outputStream().use { stream ->
                stream.write(bytes)
                // Forces the bytes to disk before the rename can expose them.
                stream.fd.sync()
            }
            beforeReplace?.invoke()
            return Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move nothing is left to delete; after a failure this removes the
            // leftover.
            temporary.delete()
        }
    }

    fun update(expectedActiveMatchID: String, transform: (CompetitionData) -> CompetitionData): MatchLibrary = synchronized(lock) {
        val current = load()
        // Throws IllegalStateException if another writer switched the active match since the
        // caller read it.
        check(current.activeMatchID == expectedActiveMatchID) {
            "The active match changed; reopen this scorecard"
        }
        val active = current.active!!
        val updated = current.updateActive(transform(active.data))
        save(updated)
        return updated
    }

    fun saveScore(expectedActiveMatchID: String, score: Score, requireExisting: Boolean): MatchLibrary {
        return update(expectedActiveMatchID) { data ->
            if (requireExisting) {
                check(data.scores.any {
                    it.id == score.id && it.stageID == score.stageID && it.personID == score.personID
                }) { "This scorecard was deleted" }
            }
            data.upsertScore(score)
        }
    }

    fun modify(transform: (MatchLibrary) -> MatchLibrary): MatchLibrary = synchronized(lock) {
        val updated = transform(load())
        save(updated)
        return updated
    }

    companion object {
        /**
         * 16 MiB is 16,777,216 bytes, and it caps both the file read and the encoded output.
         */
        private const val MAX_BYTES = 16 * 1024 * 1024
        private val locks = ConcurrentHashMap<String, Any>()
    }
}

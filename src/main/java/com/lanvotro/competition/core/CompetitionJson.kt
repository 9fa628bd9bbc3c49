/*
 * Converts saved-match libraries, competition data and camera reviews to and from JSON with Gson.
 * Encoding hands whole objects to one shared Gson instance. Decoding instead walks Gson's tree by
 * hand through small typed readers that reject missing required keys, wrong JSON types and
 * non-finite numbers with IllegalArgumentException. decode builds each saved match through data,
 * which builds nested camera reviews through review, and both the data and the library are checked
 * for consistency before they are returned.
 */
package com.lanvotro.competition.core

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

object CompetitionJson {
    /**
     * With serializeNulls, empty optional fields are written as explicit null, and every reader
     * below treats JSON null the same as a missing key.
     */
    private val gson: Gson = GsonBuilder().serializeNulls().setPrettyPrinting().create()

    fun encode(library: MatchLibrary): String {
        // A library is checked against the same valid rule that decode applies before it is
        // written.
        require(library.valid)
        return gson.toJson(library)
    }

    /**
     * Unlike the library overload, competition data and reviews are written without any check.
     */
    fun encode(data: CompetitionData): String = gson.toJson(data)

    fun encode(review: CameraReview): String = gson.toJson(review)

    fun decode(text: String): MatchLibrary {
        val root = JsonParser.parseString(text).asJsonObject
        val library = MatchLibrary(
            uuid(root, "activeMatchID"),
            array(root, "matches").map {
                val obj = it.asJsonObject
                // A missing updatedAt defaults to 0.
                SavedMatch(uuid(obj, "id"), data(obj.getAsJsonObject("data")), long(obj, "updatedAt", 0))
            },
            int(root, "version", 1)
        )
        require(library.valid) { "Invalid saved-match library" }
        return library
    }

    /**
     * Reads bare competition data without a library around it, but still runs every identity and
     * reference check in data.
     */
    fun decodeData(text: String): CompetitionData = data(JsonParser.parseString(text).asJsonObject)

    fun decodeReview(text: String): CameraReview = review(JsonParser.parseString(text).asJsonObject)

    private fun data(root: JsonObject): CompetitionData {
        val stages = array(root, "stages").map {
            val obj = it.asJsonObject
            // benchmarkTime may be absent and stays null, while maximumPoints must be present
            // because of the non-null assertion.
            Stage(uuid(obj, "id"), string(obj, "name"), int(obj, "requiredHits"), int(obj, "rounds"), number(obj, "maximumPoints")!!, number(obj, "benchmarkTime"))
        }
        val people = array(root, "people").map {
            val obj = it.asJsonObject
            // squad is required and archived defaults to false.
            Person(uuid(obj, "id"), string(obj, "name"), string(obj, "squad"), bool(obj, "archived", false))
        }
        val scores = array(root, "scores").map {
            val obj = it.asJsonObject
            // The input draft is read before the scorecard's own fields.
            val inputDraft = objectOrNull(obj, "inputDraft")?.let { draft ->
                ScoreDraft(string(draft, "time"), array(draft, "additionalTimes", true).map { it.asString }, string(draft, "shotText", ""))
            }
            // Hit counts and penalties default to 0, while seconds, shotTimes and timeComponents
            // stay null when absent.
            Score(
                uuid(obj, "id"),
                uuid(obj, "stageID"),
                uuid(obj, "personID"),
                int(obj, "a", 0),
                int(obj, "c", 0),
                int(obj, "d", 0),
                int(obj, "misses", 0),
                int(obj, "penalties", 0),
                number(obj, "seconds"),
                numbers(obj, "shotTimes"),
                numbers(obj, "timeComponents"),
                inputDraft,
                objectOrNull(obj, "cameraReview")?.let(::review)
            )
        }
        // Identities must be unique within each list. In addition, only one scorecard may exist
        // for each stage and person: two scores with different ids but the same stageID and
        // personID fail with "Duplicate scorecards".
        require(stages.map { it.id }.distinct().size == stages.size) { "Duplicate record identities" }
        require(people.map { it.id }.distinct().size == people.size) { "Duplicate record identities" }
        require(scores.map { it.id }.distinct().size == scores.size) { "Duplicate record identities" }
        require(scores.map { it.stageID to it.personID }.distinct().size == scores.size) { "Duplicate scorecards" }
        // Every scorecard must point at a stage and a person from this same document.
        scores.forEach { score ->
            require(stages.any { it.id == score.stageID } && people.any { it.id == score.personID }) { "Orphan scorecard" }
        }
        // The method matches either an enum name or its label, and "POINTS" is used when the key
        // is absent.
        val method = string(root, "method", "POINTS").let { value ->
            ScoringMethod.entries.firstOrNull { it.name == value || it.label == value }
        } ?: throw IllegalArgumentException("Unknown scoring method")
        return CompetitionData(string(root, "name"), method, stages, people, scores, array(root, "squads", true).map { it.asString })
    }

    /**
     * A missing schema_version defaults to "camera-shots.v1", while targets and each target's
     * shots arrays are required.
     */
    private fun review(root: JsonObject): CameraReview = CameraReview(
        schemaVersion = string(root, "schema_version", "camera-shots.v1"),
        targets = array(root, "targets").map { targetElement ->
            val target = targetElement.asJsonObject
            val alignment = target.getAsJsonObject("alignment")
            val counts = target.getAsJsonObject("counts")
            val shots = array(target, "shots").map { shotElement ->
                val shot = shotElement.asJsonObject
                // Position and radius are required, while confidence may be null and
                // review_reasons defaults to an empty list.
                CameraShot(
                    id = string(shot, "id"),
                    x = number(shot, "x")!!,
                    y = number(shot, "y")!!,
                    radiusX = number(shot, "radius_x")!!,
                    radiusY = number(shot, "radius_y")!!,
                    zone = string(shot, "zone"),
                    points = int(shot, "points"),
                    confidence = number(shot, "confidence"),
                    confidenceKind = string(shot, "confidence_kind"),
                    reviewReasons = array(shot, "review_reasons", true).map { it.asString }
                )
            }
            // Each geometry key maps to rows of finite coordinates: {"outer": [[0,0],[1,0]]}
            // becomes "outer" to [[0.0, 0.0], [1.0, 0.0]]. When the key is absent or null, the
            // built-in guide geometry is used.
            val targetGeometry = objectOrNull(target, "target_geometry")?.entrySet()?.associate { geometry ->
                geometry.key to geometry.value.asJsonArray.map { row ->
                    row.asJsonArray.map { coordinate -> coordinate.asDouble.also { require(it.isFinite()) } }
                }
            } ?: CameraTarget.guideGeometry
            // manual_review_required defaults to true, while reviewed and physical_calibration
            // default to false.
            CameraTarget(
                targetID = string(target, "target_id"),
                alignment = CameraAlignment(
                    method = string(alignment, "method"),
                    confirmed = bool(alignment, "confirmed", false)
                ),
                shots = shots,
                counts = CameraCounts(int(counts, "a"), int(counts, "c"), int(counts, "d"), int(counts, "misses")),
                manualReviewRequired = bool(target, "manual_review_required", true),
                reviewed = bool(target, "reviewed", false),
                targetType = string(target, "target_type", "downrange_ipsc_guide_v1"),
                targetGeometryVersion = string(target, "target_geometry_version", "downrange-ipsc-guide-1"),
                physicalCalibration = bool(target, "physical_calibration", false),
                targetGeometry = targetGeometry,
                coordinateSpace = string(target, "coordinate_space", "normalized_target")
            )
        }
    )

    /**
     * Absent or null gives null; a value that is not an object makes asJsonObject throw
     * IllegalStateException.
     */
    private fun objectOrNull(parent: JsonObject, key: String): JsonObject? =
        parent.get(key)?.takeIf { !it.isJsonNull }?.asJsonObject

    private fun array(parent: JsonObject, key: String, optional: Boolean = false): JsonArray {
        // For optional arrays, a missing or null key gives an empty array. Required arrays throw
        // "Missing key" when absent.
        if (optional && (!parent.has(key) || parent.get(key).isJsonNull)) return JsonArray()
        return parent.getAsJsonArray(key) ?: throw IllegalArgumentException("Missing $key")
    }

    private fun string(parent: JsonObject, key: String, default: String? = null): String {
        // A null value counts as missing, so the default applies; with no default, the read fails.
        val element = parent.get(key)?.takeIf { !it.isJsonNull } ?: return default ?: throw IllegalArgumentException("Missing $key")
        // Numbers and booleans are not converted to strings.
        require(element.isJsonPrimitive && element.asJsonPrimitive.isString) { "Invalid string $key" }
        return element.asString
    }

    // Identities must be UUIDs; the canonical lowercase form is returned.
    private fun uuid(parent: JsonObject, key: String): String {
        val raw = string(parent, key)
        // UUID.fromString also accepts short forms such as "1-1-1-1-1". Comparing the canonical
        // result with the raw text rejects those forms while still allowing uppercase input.
        val identity = UUID.fromString(raw).toString()
        require(identity.equals(raw, ignoreCase = true)) { "Invalid $key identity" }
        return identity
    }

    private fun int(parent: JsonObject, key: String, default: Int? = null): Int {
        val element = parent.get(key)?.takeIf { !it.isJsonNull } ?: return default ?: throw IllegalArgumentException("Missing $key")
        require(element.isJsonPrimitive && element.asJsonPrimitive.isNumber)
        // The value is read as a double and must be integral: 3.0 gives 3, while 3.5 is rejected.
        // 3e10 is also rejected, because toInt saturates to Int.MAX_VALUE, which differs from the
        // original value.
        return element.asDouble.also { require(it.isFinite() && it == it.toInt().toDouble()) }.toInt()
    }

    private fun long(parent: JsonObject, key: String, default: Long): Long {
        // The key is always optional, and there is no integral or finite check like the one in
        // int.
        val element = parent.get(key)?.takeIf { !it.isJsonNull } ?: return default
        require(element.isJsonPrimitive && element.asJsonPrimitive.isNumber)
        return element.asLong
    }

    private fun bool(parent: JsonObject, key: String, default: Boolean): Boolean {
        val element = parent.get(key)?.takeIf { !it.isJsonNull } ?: return default
        // Strings such as "true" are rejected.
        require(element.isJsonPrimitive && element.asJsonPrimitive.isBoolean)
        return element.asBoolean
    }

    private fun number(parent: JsonObject, key: String): Double? {
        val element = parent.get(key)?.takeIf { !it.isJsonNull } ?: return null
        require(element.isJsonPrimitive && element.asJsonPrimitive.isNumber)
        // Absence returns null, so callers decide whether the key is required. NaN and infinities
        // are rejected.
        return element.asDouble.also { require(it.isFinite()) { "Nonfinite $key" } }
    }

    private fun numbers(parent: JsonObject, key: String): List<Double>? {
        val element = parent.get(key)?.takeIf { !it.isJsonNull } ?: return null
        // An empty array gives an empty list, which is distinct from null. A non-array value
        // throws from asJsonArray, and each element must be a finite number.
        return element.asJsonArray.map {
            require(it.isJsonPrimitive && it.asJsonPrimitive.isNumber)
            it.asDouble.also { value -> require(value.isFinite()) }
        }
    }
}

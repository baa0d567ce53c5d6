/*
 * Decodes a saved-filter JSON object into optional year, rating and genre overrides and layers
 * them onto an Entry. decode reads the object once with a streaming reader, checking each known
 * field and skipping unknown or malformed values, so bad input becomes null or absent instead of
 * an error. apply then keeps the entry's own value wherever an override is missing.
 */
package com.brirotix.player

import android.util.JsonReader
import android.util.JsonToken
import com.brirotix.player.domain.Entry
import java.io.StringReader

internal data class SavedFilterMetadata(
    val year: Int?,
    val rating: Double?,
    val genres: Set<String>
) {
    /**
     * Empty genres mean no override, so year 1999 with null rating and no genres changes only the
     * year.
     */
    fun apply(entry: Entry): Entry = entry.copy(
        year = year ?: entry.year,
        rating = rating ?: entry.rating,
        genres = genres.ifEmpty { entry.genres }
    )

    companion object {
        fun decode(text: String): SavedFilterMetadata {
            var year: Int? = null
            var rating: Double? = null
            val genres = linkedSetOf<String>()
            JsonReader(StringReader(text)).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "year" -> year = if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull()
                            null
                        } else {
                            // Text that does not parse as an integer or falls outside 1800..2100
                            // yields null, so "1750" is dropped.
                            reader.nextString().toIntOrNull()?.takeIf { it in 1800..2100 }
                        }
                        "rating" -> rating = if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull()
                            null
                        } else {
                            // The last check excludes zero, so "0" and "11" both yield null while
                            // "7.5" is kept.
                            reader.nextString().toDoubleOrNull()?.takeIf { it.isFinite() && it in 0.0..10.0 && it > 0 }
                        }
                        "genres" -> {
                            // A non-array value is skipped, and continue resumes the outer field
                            // loop.
                            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                                reader.skipValue()
                                continue
                            }
                            reader.beginArray()
                            while (reader.hasNext()) {
                                if (reader.peek() != JsonToken.STRING) {
                                    reader.skipValue()
                                    continue
                                }
                                // Non-string items were skipped above, and blank names are dropped
                                // here. The linked set keeps first-seen order and ignores
                                // duplicates.
                                reader.nextString().takeIf(String::isNotBlank)?.let(genres::add)
                            }
                            reader.endArray()
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }
            return SavedFilterMetadata(year, rating, genres)
        }
    }
}

/*
 * Identifies a title by id, media kind, display title and aliases, with conversion to and from
 * JSON.
 */
package com.brirotix.player

import com.brirotix.player.domain.MediaKind
import org.json.JSONArray
import org.json.JSONObject

data class TitleRef(val id: String, val kind: MediaKind, val title: String, val aliases: Set<String>) {
    fun json() = JSONObject().put("id", id).put("kind", kind.name).put("title", title).put("aliases", JSONArray(aliases.toList()))
    fun matches(other: TitleRef): Boolean {
        if (kind != other.kind) return false
        if (id == other.id) return true
        // Same kind is required first; then equal ids or any one shared alias match, e.g. aliases
        // {a,b} and {b}.
        return aliases.any { it in other.aliases }
    }
    companion object {
        fun read(j: JSONObject) = TitleRef(j.getString("id"), MediaKind.valueOf(j.getString("kind")), j.getString("title"), j.optJSONArray("aliases").strings().toSet())
    }
}

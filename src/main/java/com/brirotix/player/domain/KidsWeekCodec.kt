/*
 * Converts a KidsWeek to and from a version-2 JSON object whose days are keyed by their number as
 * a string, each day holding a mode name, a minute count and its windows as [from, until] pairs;
 * decode reverses encode.
 */
package com.brirotix.player.domain

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object KidsWeekCodec {
    fun encode(week: KidsWeek): JSONObject {
        val days = JSONObject()
        // Windows are written sorted by start and warnings in descending order, so equal weeks
        // give the same array order.
        week.days.forEach { (day, policy) ->
            days.put(day.toString(), JSONObject()
                .put("mode", policy.mode.name)
                .put("minutes", policy.minutes)
                .put("windows", JSONArray(policy.windows.sortedBy { it.from }.map { JSONArray(listOf(it.from, it.until)) })))
        }
        return JSONObject()
            .put("version", 2)
            .put("enabled", week.enabled)
            .put("warnings", JSONArray(week.warnings.sortedDescending()))
            .put("days", days)
    }

    @Throws(JSONException::class)
    fun decode(json: JSONObject): KidsWeek {
        // A version other than 2 fails with IllegalArgumentException, not JSONException.
        require(json.getInt("version") == 2)
        val day = json.getJSONObject("days")
        // Exactly days 1 through 7 are read: a missing day makes getJSONObject throw and extra day
        // keys are ignored.
        val policies = (1..7).associateWith { entry ->
            val item = day.getJSONObject(entry.toString())
            val windows = item.getJSONArray("windows")
            KidsDay(
                KidsDayMode.valueOf(item.getString("mode")),
                item.getInt("minutes"),
                (0 until windows.length()).map { value -> windows.getJSONArray(value).let { KidsWindow(it.getInt(0), it.getInt(1)) } }
            )
        }
        val warnings = json.getJSONArray("warnings")
        return KidsWeek(
            json.getBoolean("enabled"),
            policies,
            (0 until warnings.length()).map { warnings.getInt(it) }.toSet()
        ).also { require(it.valid()) }
    }
}

/*
 * Keeps observable edit state for a list of fields: the current field index and one value per
 * field, seeded from each field's initial text. update cleans one field's input and swaps in a new
 * values list so Compose observers notice the change.
 */
package com.brirotix.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/** Estado de um formulário de edição: campo atual e valores observáveis de cada campo. */
class EditForm(
    val owner: String,
    val fields: List<EditField>,
    start: Int,
) {
    val id: String = UUID.randomUUID().toString()
    var current by mutableIntStateOf(start)
    var values by mutableStateOf(fields.map(EditField::initial))
    var completed = false
    var returnFocus: String? = null

    fun update(
        index: Int,
        value: String,
    ) {
        // Out-of-range indexes are ignored without error.
        if (index !in fields.indices) return
        val field = fields[index]
        // Numeric fields keep only ASCII digits, so "a1b2" becomes "12" before take cuts it to the
        // limit.
        val filtered = if (field.numeric) value.filter { it in '0'..'9' } else value
        val bounded = filtered.take(field.limit)
        values =
            values.mapIndexed { valueIndex, current ->
                if (valueIndex == index) bounded else current
            }
    }
}

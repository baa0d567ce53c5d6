/*
 * Gives every in-range index a null content type, after reading its item.
 */
package com.brirotix.player

class FilterItemType(
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup throws for an index outside items. A valid index yields null.
        items[index]
        return null
    }
}

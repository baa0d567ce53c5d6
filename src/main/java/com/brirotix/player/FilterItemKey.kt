/*
 * Builds an item's key from its index by passing the index and the list item at it to key.
 */
package com.brirotix.player

class FilterItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}

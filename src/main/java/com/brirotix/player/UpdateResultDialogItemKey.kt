package com.brirotix.player

// Key of the list item at a given index
private class UpdateResultDialogItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
            // This throws when index is outside items.
            return key(index, items[index])
        }
}

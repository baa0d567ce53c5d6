package com.brirotix.player

// Content type of the list item at a given index: items have none
private class UpdateResultDialogItemStub(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
            // This read still throws for an index outside items.
            items[index]
            return null
        }
}

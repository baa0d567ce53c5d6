package com.brirotix.player

import kotlin.jvm.internal.Lambda

/** Content type provider for an indexed lazy list: every item has no content type. */
class ItemsIndexedTypeLambda(
    private val items: List<Any?>,
) : Lambda<Any?>(1),
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only so an index out of range throws here too.
        items[index]
        return null
    }
}

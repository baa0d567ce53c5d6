package com.brirotix.player

import kotlin.jvm.internal.Lambda

/** Key provider for an indexed lazy list: applies [key] to the index and the item at that index. */
class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1),
    (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}

/*
 * Orders entries descending by normalized title by swapping the arguments to compareValues, which
 * reverses the ascending comparison.
 */
package com.brirotix.player

import com.brirotix.player.domain.CatalogSearch
import com.brirotix.player.domain.Entry

private class TitleDescendingComparator : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry): Int = compareValues(CatalogSearch.normalize(b.item.title), CatalogSearch.normalize(a.item.title))
}

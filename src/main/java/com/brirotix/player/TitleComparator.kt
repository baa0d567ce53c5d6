/*
 * Orders entries ascending by their normalized titles, so titles that normalize to the same string
 * compare as equal.
 */
package com.brirotix.player

import com.brirotix.player.domain.CatalogSearch
import com.brirotix.player.domain.Entry

private class TitleComparator : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry): Int = compareValues(CatalogSearch.normalize(a.item.title), CatalogSearch.normalize(b.item.title))
}

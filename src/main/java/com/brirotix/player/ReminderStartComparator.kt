/*
 * Orders reminder records by start value, smallest first, using compareValues.
 */
package com.brirotix.player

private class ReminderStartComparator : Comparator<ReminderRecord> {
    override fun compare(a: ReminderRecord, b: ReminderRecord): Int = compareValues(a.start, b.start)
}

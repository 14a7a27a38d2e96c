/*
 * Sorts people whose id is in voiceIds first, because false compares below true; all others tie.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.Person

internal class UpdateSortComparator(
    private val voiceIds: Set<String>,
) : Comparator<Person> {
    override fun compare(a: Person, b: Person): Int {
        val aUnvoiced = !voiceIds.contains(a.id)
        val bUnvoiced = !voiceIds.contains(b.id)
        return compareValues(aUnvoiced, bUnvoiced)
    }
}

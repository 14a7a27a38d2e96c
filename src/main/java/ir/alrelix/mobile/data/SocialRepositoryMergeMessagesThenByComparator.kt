/*
 * Wraps another direct-message comparator and breaks its ties by message id. Two messages with
 * equal at values then get a fixed order.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.DirectMessage
import kotlin.comparisons.compareValues

class SocialRepositoryMergeMessagesThenByComparator<T>(val comparator: Comparator<DirectMessage>) : Comparator<DirectMessage> {
    override fun compare(a: DirectMessage, b: DirectMessage): Int {
        val primary = comparator.compare(a, b)
        // A nonzero result from the wrapped comparator decides the order alone.
        if (primary != 0) return primary
        return compareValues(a.id, b.id)
    }
}

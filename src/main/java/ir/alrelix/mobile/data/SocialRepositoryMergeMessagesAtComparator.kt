/*
 * Orders direct messages by their at value, ascending. compareValues puts a null at first.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.DirectMessage
import kotlin.comparisons.compareValues

class SocialRepositoryMergeMessagesAtComparator<T> : Comparator<DirectMessage> {
    override fun compare(a: DirectMessage, b: DirectMessage): Int = compareValues(a.at, b.at)
}

/*
 * Matches map entries whose string key starts with the given prefix.
 */
package ir.alrelix.mobile

private class EntryPrefixPredicate(private val prefix: String) : (MutableMap.MutableEntry<String, *>) -> Boolean {
    override fun invoke(entry: MutableMap.MutableEntry<String, *>): Boolean = entry.key.startsWith(prefix)
}

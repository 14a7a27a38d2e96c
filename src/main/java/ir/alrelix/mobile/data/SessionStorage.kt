/*
 * Declares suspend operations to load, save and clear a stored SessionRecord. load may return
 * null.
 */
package ir.alrelix.mobile.data

interface SessionStorage {
    suspend fun load(): SessionRecord?
    suspend fun save(record: SessionRecord)
    suspend fun clear()
}

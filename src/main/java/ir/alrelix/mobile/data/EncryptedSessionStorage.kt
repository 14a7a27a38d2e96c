/*
 * Wraps a KeystoreSessionStore behind SessionStorage and moves each load, save and clear onto the
 * IO dispatcher, so the store's blocking work runs off the caller's thread.
 */
package ir.alrelix.mobile.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EncryptedSessionStorage(
    context: Context,
) : SessionStorage {
    /**
     * Uses the application context so the store does not keep a passed-in Activity alive.
     */
    private val store = KeystoreSessionStore(context.applicationContext)

    override suspend fun load(): SessionRecord? {
        return withContext(Dispatchers.IO) {
            store.load()
        }
    }

    override suspend fun save(record: SessionRecord) {
        withContext(Dispatchers.IO) {
            store.save(record)
        }
    }

    override suspend fun clear() {
        withContext(Dispatchers.IO) {
            store.clear()
        }
    }
}

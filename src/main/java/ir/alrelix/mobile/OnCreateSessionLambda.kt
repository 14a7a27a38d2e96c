/*
 * Takes a session record, an id and a saved flag and forwards them in the same order to the
 * application's onCreateLambda4.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.SessionRecord

internal class OnCreateSessionLambda(
    private val application: NativeApplication,
) : (SessionRecord, String, Boolean) -> Unit {
    override fun invoke(record: SessionRecord, id: String, saved: Boolean) {
        application.onCreateLambda4(record, id, saved)
    }
}

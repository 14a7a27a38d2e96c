/*
 * Holds an id and a Long length until invoked, then passes both to recordedMediaLambda1.
 */
package ir.alrelix.mobile

private class RecordedMediaLambda(
    private val application: NativeApplication,
    private val id: String,
    private val length: Long,
) : () -> Unit {
    override fun invoke() {
        application.recordedMediaLambda1(id, length)
    }
}

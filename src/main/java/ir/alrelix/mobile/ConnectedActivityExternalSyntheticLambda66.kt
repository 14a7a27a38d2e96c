/*
 * Turns a Function0<Unit> into a Runnable by passing it to sheetActionLambda204 when run.
 */
package ir.alrelix.mobile

class ConnectedActivityExternalSyntheticLambda66(
    val function: Function0<Unit>
) : Runnable {
    override fun run() {
        ConnectedActivity.sheetActionLambda204(this.function)
    }
}

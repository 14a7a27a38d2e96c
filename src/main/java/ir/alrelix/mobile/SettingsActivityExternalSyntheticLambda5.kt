/*
 * Binds an Audience value to a write function and passes both to the static
 * choicesLambda46Lambda45Lambda44 when invoked.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.Audience

class SettingsActivityExternalSyntheticLambda5(
    private val write: Function1<Audience, Any?>,

    private val value: Audience
) : Function0<Any?> {
    override fun invoke(): Any? {
        return SettingsActivity.choicesLambda46Lambda45Lambda44(write, value)
    }
}

/*
 * Stateless insets listener: for each inset dispatch to a view, it returns the WindowInsets that
 * an onCreate helper of AudioSettingsActivity produces.
 */
package ir.alrelix.mobile

import android.view.View
import android.view.WindowInsets

class AudioSettingsActivityExternalSyntheticLambda18 : View.OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsets): WindowInsets {
        return AudioSettingsActivity.`onCreate$lambda$4`(view, windowInsets)
    }
}

/*
 * Adapts a dialog button click to PostActivity's render handler, passing along the key and value
 * captured at construction.
 */
package ir.alrelix.mobile

import android.content.DialogInterface

class PostActivityRenderDialogClick(
    @JvmField val `$tmp0`: PostActivity,
    @JvmField val `$key`: String,
    @JvmField val `$value`: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        PostActivity.`render$lambda$26$lambda$25`(`$tmp0`, `$key`, `$value`, dialog, which)
    }
}

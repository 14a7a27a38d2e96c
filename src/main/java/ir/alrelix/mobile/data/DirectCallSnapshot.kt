/*
 * Immutable state of a direct call plus busy, ending and binding flags and error text.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.DirectCall

data class DirectCallSnapshot(
    val call: DirectCall? = null,
    val busy: Boolean = false,
    val ending: Boolean = false,
    val binding: Boolean = false,
    val error: String? = null
)

/*
 * Input filter that forwards each edit, together with its fixed limit, to limitFilter; returning
 * null keeps the edit as typed.
 */
package ir.alrelix.mobile

import android.text.InputFilter
import android.text.Spanned

class LimitInputFilter(private val limit: Int) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, destStart: Int, destEnd: Int): CharSequence? =
        limitFilter(limit, source, start, end, dest, destStart, destEnd)
}

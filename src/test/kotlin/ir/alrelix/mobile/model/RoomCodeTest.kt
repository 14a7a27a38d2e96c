/*
 * Robolectric tests of how a room join code is normalized and checked, of the room form's password
 * and name rules, and that the invalid-code message resolves to text that is not blank.
 */
package ir.alrelix.mobile.model

import org.robolectric.RuntimeEnvironment
import ir.alrelix.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomCodeTest {
    @Test
    fun joinCodeIsNormalizedBeforeItIsChecked() {
        // valid does not trim its input, so the same code passes only once normalize has run on
        // it.
        assertFalse(RoomCode.valid(" ab3cd "))
        assertTrue(RoomCode.valid(RoomCode.normalize(" ab3cd ")))
        // I, O, 0 and 1 are not in the alphabet, and a code has five characters.
        assertFalse(RoomCode.valid("AB0CD"))
        assertFalse(RoomCode.valid("ABCD"))
        val context = RuntimeEnvironment.getApplication()
        assertTrue(context.getString(R.string.room_code_invalid).isNotBlank())
    }

    @Test
    fun roomPasswordIsCountedWithoutTrimming() {
        // Two spaces plus 126 characters (128 in all) pass and one space plus 128 (129 in all)
        // fail, so the spaces count toward the length.
        assertEquals(null, RoomFormRules.passwordError(" ".repeat(2) + "x".repeat(126)))
        assertTrue(RoomFormRules.passwordError(" " + "x".repeat(128)) != null)
        // A name made only of spaces is still rejected, unlike the spaces inside a password.
        assertTrue(RoomFormRules.nameError("   ") != null)
    }
}

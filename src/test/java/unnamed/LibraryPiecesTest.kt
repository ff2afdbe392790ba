/*
 * Plain JUnit tests on classes that need no Android runtime. They cover the comma-joined text of
 * LogEntry, KeyframeValueAnimation's choice between a keyframe's start and end, and the messages
 * of two exception types.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** The library pieces that need no Android. */
class LibraryPiecesTest {
    @Test
    fun logEntryWritesTheStampTheFieldsAndExtrasCutTo20() {
        // The 25-character field is cut to its first 20, the 20-character field is kept whole, and
        // null fields are written as "null".
        val parts = LogEntry("app", "u1", "d1", null, "a".repeat(25), "b".repeat(20), null).toString().split(",")
        // A 17-character stamp that begins with today's yyyyMMdd.
        assertEquals(17, parts[0].length)
        assertEquals(SimpleDateFormat("yyyyMMdd").format(Date()), parts[0].take(8))
        assertEquals(listOf("app", "u1", "d1", "null", "a".repeat(20), "b".repeat(20), "null"), parts.drop(1))
    }

    @Test
    fun keyframeValueHoldsTheStartUntilExactlyOneThenTheEndWhenPresent() {
        val start = object : AnimatableValue {}
        val end = object : AnimatableValue {}
        val animation = KeyframeValueAnimation(emptyList())
        val values = listOf(0f, 0.999f, 1f).map { animation.getValue(Keyframe(start, end), it) }
        // Progress 0 and 0.999 give the start and 1 gives the end. At 1, a missing end falls back
        // to the start.
        assertEquals(listOf(start, start, end, start), values + animation.getValue(Keyframe(start, null), 1f))
    }

    @Test
    fun fileOperationMessageNamesFileDestinationAndReasonWhenGiven() {
        assertEquals("a.txt -> b.txt: 磁盘已满", FileOperationException(File("a.txt"), File("b.txt"), "磁盘已满").message)
        assertEquals("a.txt", FileOperationException(File("a.txt"), null, null).message)
    }

    @Test
    fun nullSafeAssertionErrorKeepsANullMessageAsEmpty() {
        assertEquals("", NullSafeAssertionError(null).message)
    }
}

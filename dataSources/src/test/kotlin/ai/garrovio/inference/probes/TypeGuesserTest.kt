/*
 * Feeds rows and single cells into TypeGuesser and checks which probe each column keeps.
 */
package ai.garrovio.inference.probes

import ai.garrovio.core.graph.introspection.kind.enums.DecimalSeparator
import ai.garrovio.types.graph.expression.PrimitiveType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TypeGuesserTest {
    @Test
    fun `columns narrow to the most specific matching probe`() {
        val guesser = TypeGuesser()
        // Per column: "1" and "-20" give integer; "1.5" and "2" give period decimal; "1,5" and "3"
        // give comma decimal; TRUE and false give boolean; "1" and "a" give text; blanks and nulls
        // leave columns 5 and 6 unseen; "x" and "7" give text.
        val rows = listOf(
            arrayOf("1", "1.5", "1,5", "TRUE", "1", "", null, "x"),
            arrayOf("-20", "2", "3", "false", "a", " ", null, "7"),
        )
        rows.forEach { guesser.consumeArray(it, true) }
        // With inferType false, this row of text changes nothing.
        guesser.consumeArray(arrayOf("text", "text", "text", "text"), false)

        assertEquals(IntegerProbe(null), guesser.getInferredType(0))
        assertEquals(DecimalProbe(DecimalSeparator.PERIOD), guesser.getInferredType(1))
        assertEquals(",", guesser.getInferredType(2)?.format)
        assertEquals(PrimitiveType.BOOLEAN, guesser.getInferredType(3)?.type)
        assertEquals(StringProbe, guesser.getInferredType(4))
        assertNull(guesser.getInferredType(5))
        assertNull(guesser.getInferredType(6))
        assertEquals(StringProbe, guesser.getInferredType(7))

        // A probe set that excludes the matching probes leaves the column as text.
        guesser.consumeCell(0, true, "3", setOf(StringProbe))
        assertEquals(StringProbe, guesser.getInferredType(0))
        // Unseen column 9 starts from all probes; only the comma decimal is allowed, and "3"
        // matches it because probes compare by class and separator.
        guesser.consumeCell(9, true, "3", setOf(DecimalProbe(DecimalSeparator.COMMA)))
        assertEquals(DecimalProbe(DecimalSeparator.COMMA), guesser.getInferredType(9))
    }
}

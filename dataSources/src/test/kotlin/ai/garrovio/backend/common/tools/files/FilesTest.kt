/*
 * Checks linesCount on temporary files: a last line without a separator counts, any separator
 * character works, an empty file gives 0, and maxLines caps the count.
 */
package ai.garrovio.backend.common.tools.files

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.io.files.Path

class FilesTest {
    private fun file(text: String) = Path(File.createTempFile("lines", ".csv").apply { writeText(text) }.path)

    @Test
    fun `linesCount counts a last line without separator and stops at maxLines`() {
        assertEquals(3, linesCount(file("a;b;c;"), ';', 100))
        assertEquals(3, linesCount(file("a\nb\nc"), '\n', 100))
        assertEquals(0, linesCount(file(""), '\n', 100))
        assertEquals(2, linesCount(file("a\nb\nc\nd\n"), '\n', 2))
    }
}

/*
 * Checks createFile and generatePathString on temporary folders. CREATE puts a timestamp between
 * the base name and the extension, REWRITE and APPEND keep the plain name, and an empty or missing
 * target folder falls back to the default folder.
 */
package ai.garrovio.dataSources.utils

import ai.garrovio.core.graph.introspection.kind.enums.SaveOption
import ai.garrovio.dataSources.file.LocalFileProperties
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

class FileUtilsTest {
    private val folder = Path(Files.createTempDirectory("out").toString())
    private val defaultFolder = Path(Files.createTempDirectory("default").toString())

    @Test
    fun `CREATE makes a timestamped file in the folder that generatePathString finds`() {
        val properties = LocalFileProperties(SaveOption.CREATE, folder.toString(), "report.csv")
        val created = createFile(defaultFolder, properties)
        assertEquals(folder, created.parent)
        // The timestamp is a four-digit year, month and day, an underscore, then hour, minute and
        // second joined by dashes.
        assertTrue(Regex("report\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.csv").matches(created.name))
        // Creates the first file on disk before the second CREATE.
        SystemFileSystem.sink(created).close()
        // A second CREATE in the same second must not reuse the first file.
        assertNotEquals(created, createFile(defaultFolder, properties))
        // For CREATE, generatePathString returns the path of the first file.
        assertEquals(created.toString(), generatePathString(setOf("CSV"), defaultFolder, properties))
    }

    @Test
    fun `REWRITE and APPEND use the plain name, and a missing or empty folder falls back`() {
        for (option in listOf(SaveOption.REWRITE, SaveOption.APPEND)) {
            assertEquals(Path(folder, "a.csv"), createFile(defaultFolder, LocalFileProperties(option, folder.toString(), "a.csv")))
        }
        // An empty folder string falls back to the default folder.
        assertEquals(Path(defaultFolder, "a.csv"), createFile(defaultFolder, LocalFileProperties(SaveOption.REWRITE, "", "a.csv")))
        val missing = LocalFileProperties(SaveOption.REWRITE, "$folder/missing", "a.csv")
        // A folder that doesn't exist falls back in both functions.
        assertEquals(Path(defaultFolder, "a.csv"), createFile(defaultFolder, missing))
        assertEquals(Path(defaultFolder, "a.csv").toString(), generatePathString(setOf("CSV"), defaultFolder, missing))
    }
}

/*
 * Exercises CsvFileDataImageTypeDescriptor on small files written to a temporary folder: schema
 * guessing, type inference, paged reads through rows, batched reads through chunked with sampling
 * and bad records, export under each SaveOption read back, and refused settings. Every read first
 * calls guessSchema and passes its fileFormat and column count to createImporter, so the importer
 * parses with the detected separator and quote. Importers are closed through use, and readAll is
 * the shared helper that reads a whole file this way.
 */
package ai.garrovio.dataSources.csv.descriptor

import ai.garrovio.core.graph.dataimage.CsvFileFormat
import ai.garrovio.core.graph.introspection.kind.enums.SaveOption
import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.LoadedRows
import ai.garrovio.dataSources.descriptor.DataRow
import ai.garrovio.dataSources.file.CsvOptions
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.types.api.sources.AutoOrUserProperty
import ai.garrovio.types.graph.expression.PrimitiveType
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.io.files.Path

class CsvFileDataImageTypeDescriptorTest {
    /**
     * A new temporary directory for each instance of the class; every test file goes there.
     */
    private val folder = Files.createTempDirectory("csv").toFile()
    private val descriptor = CsvFileDataImageTypeDescriptor(Path(folder.path))

    /**
     * Writes the text as UTF-8 to a file in the folder and returns its path string.
     */
    private fun file(name: String, text: String) = File(folder, name).apply { writeText(text) }.path

    /**
     * Semicolon-separated, with a header plus three records; the last name is quoted and holds
     * both the separator and a newline, so four data lines make only three rows.
     */
    private val sample = file(
        "sample.csv",
        "id;price;active;name\n1;1.5;true;plain\n2;2.25;false;\n3;3;TRUE;\"semi;colon\nline\"\n",
    )

    /**
     * Minimal DataRow over a list, used as exporter input.
     */
    private class ListRow(private val values: List<Any>) : DataRow {
        override fun get(index: Int): Any? = values[index]
        override fun values(): List<Any> = values
        override fun valuesSequence(): Sequence<Any> = values.asSequence()
    }

    /**
     * Reads every row: the guessed row count serves as both the total and the sample size, in
     * batches of 10.
     */
    private fun readAll(path: String, format: CsvFileFormat): List<FileContentRow> {
        val schema = descriptor.guessSchema(path, format)
        val result = ArrayList<FileContentRow>()
        descriptor.createImporter(path, schema.fileFormat, schema.fileSchema.columnCount, false).use {
            it.chunked(schema.fileSchema.rowCountWithoutHeader, schema.fileSchema.rowCountWithoutHeader, 10, null) { _, rows ->
                result += rows.data
            }
        }
        return result
    }

    @Test
    fun `guessSchema finds names, types, row count and the separator`() {
        // Destructures into the FileSchema and the detected CsvFileFormat.
        val (schema, format) = descriptor.guessSchema(sample, descriptor.getFileFormat(sample))
        assertEquals(listOf("id", "price", "active", "name"), schema.fields.map { it.name })
        assertEquals(
            listOf(PrimitiveType.INTEGER, PrimitiveType.DECIMAL, PrimitiveType.BOOLEAN, PrimitiveType.STRING),
            schema.fields.map { it.type },
        )
        // The decimal format is ".": 1.5 and 2.25 rule out the comma probe, and "3" matches both
        // probes.
        assertEquals(".", schema.fields[1].format)
        // Three, not four: the quoted newline stays inside one value.
        assertEquals(3, schema.rowCountWithoutHeader)
        assertEquals(4, schema.columnCount)
        // Detected, although the default auto value is ",".
        assertEquals(";", format.separatorChar.value)
        assertEquals("\"", format.quoteChar.value)
        assertEquals("\n", format.lineSeparatorChar.value)
        assertEquals("sample", schema.suggestedTableName)
    }

    @Test
    fun `typeInference gives the column types`() {
        // typeInference with the guessed format agrees with the types from guessSchema.
        val format = descriptor.guessSchema(sample, descriptor.getFileFormat(sample)).fileFormat
        assertEquals(
            listOf(PrimitiveType.INTEGER, PrimitiveType.DECIMAL, PrimitiveType.BOOLEAN, PrimitiveType.STRING),
            descriptor.typeInference(sample, format).map { it.type },
        )
    }

    @Test
    fun `rows returns pages numbered from the offset`() {
        val (schema, format) = descriptor.guessSchema(sample, descriptor.getFileFormat(sample))
        descriptor.createImporter(sample, format, schema.columnCount, false).use { importer ->
            assertEquals(
                listOf(FileContentRow(0, listOf("1", "1.5", "true", "plain")), FileContentRow(1, listOf("2", "2.25", "false", ""))),
                importer.rows(0, 2),
            )
            // Offsets are 0-based here; the quoted value keeps both its separator and its newline.
            assertEquals(listOf(FileContentRow(2, listOf("3", "3", "TRUE", "semi;colon\nline"))), importer.rows(2, 1))
        }

        // Row positions are counted in the file's own charset.
        val latin = File(folder, "latin.csv").apply { writeText("name,city\nJosé,München\nÅsa,Köln\n", Charsets.ISO_8859_1) }.path
        // The charset is set as a user value because the default is UTF8.
        val latinFormat = descriptor.getFileFormat(latin).copy(charset = AutoOrUserProperty.user("ISO-8859-1"))
        // Reference values come from a full chunked read, and rows must match them.
        val expected = readAll(latin, latinFormat)
        assertEquals(listOf(listOf("José", "München"), listOf("Åsa", "Köln")), expected.map { it.values })
        descriptor.createImporter(latin, descriptor.guessSchema(latin, latinFormat).fileFormat, 2, false).use {
            // Asks for 5 rows from offset 0 and gets only the 2 that exist.
            assertEquals(expected.map { row -> row.values }, it.rows(0, 5).map { row -> row.values })
        }

        // Lines past a read that gives fewer chars than asked, before the end, are counted too.
        val wide = file("wide.csv", "a,b\n" + "é,1\n".repeat(3000))
        descriptor.createImporter(wide, descriptor.guessSchema(wide, descriptor.getFileFormat(wide)).fileFormat, 2, false).use {
            // rowCount leaves out the header.
            assertEquals(3000, it.rowCount)
            assertEquals(listOf(FileContentRow(2999, listOf("é", "1"))), it.rows(2999, 1))
        }
    }

    @Test
    fun `chunked reads all rows in batches, samples exactly the asked count and reports bad rows`() {
        val batches = ArrayList<LoadedRows>()
        val (schema, format) = descriptor.guessSchema(sample, descriptor.getFileFormat(sample))
        descriptor.createImporter(sample, format, schema.columnCount, false).use {
            // A batch size of 2 over 3 rows gives batches of 2 and 1.
            it.chunked(schema.rowCountWithoutHeader, schema.rowCountWithoutHeader, 2, null) { _, rows -> batches += rows }
        }
        // chunked numbers rows from 1, unlike rows above, which starts at 0.
        assertEquals(listOf(listOf(1, 2), listOf(3)), batches.map { batch -> batch.data.map { it.rowId } })
        assertEquals("semi;colon\nline", batches[1].data[0].values[3])

        val big = file("big.csv", "a,b\n" + (1..50).joinToString("") { "$it,x\n" })
        val sampled = ArrayList<FileContentRow>()
        descriptor.createImporter(big, descriptor.guessSchema(big, descriptor.getFileFormat(big)).fileFormat, 2, false).use {
            // 50 rows, a sample of 10 and batches of 4: exactly 10 rows come back, not a multiple
            // of the batch size.
            it.chunked(50, 10, 4, 7) { _, rows -> sampled += rows.data }
        }
        assertEquals(10, sampled.size)

        // The middle record has 5 values, more than the limit of 3 set next.
        val bad = file("bad.csv", "a,b\n1,x\n1,2,3,4,5\n2,y\n")
        // Only the import limit is lowered; the guess itself ran with the default of 512.
        val badFormat = descriptor.guessSchema(bad, descriptor.getFileFormat(bad)).fileFormat.copy(maxColumns = 3)
        val all = ArrayList<FileContentRow>()
        val errors = ArrayList<String>()
        descriptor.createImporter(bad, badFormat, 2, false).use {
            it.chunked(3, 3, 100, null) { _, rows -> all += rows.data; errors += rows.errors }
        }
        // The records before and after the overlong one still arrive.
        assertEquals(listOf(listOf("1", "x"), listOf("2", "y")), all.map { it.values })
        // There is one error, carrying a line number, for the overlong record.
        assertTrue(errors.single().matches(Regex("Line \\d+: Maximum number of columns exceed.*")), errors.toString())

        // Errors with no good row after them still arrive.
        val allBad = file("allbad.csv", "a,b\n1,2,3,4,5\n")
        val none = ArrayList<LoadedRows>()
        descriptor.createImporter(allBad, badFormat, 2, false).use { it.chunked(1, 1, 100, null) { _, rows -> none += rows } }
        // One batch with no rows and one error.
        assertEquals(listOf(0 to 1), none.map { it.data.size to it.errors.size })

        // A read failure, here a second full import on the same importer, reaches the caller.
        val failed = ArrayList<LoadedRows>()
        descriptor.createImporter(sample, format, schema.columnCount, false).use {
            it.chunked(3, 3, 10, null) { _, _ -> }
            it.chunked(3, 3, 10, null) { _, rows -> failed += rows }
        }
        // The second read reports one error through the callback instead of throwing.
        assertEquals(1, failed.single().errors.size, failed.toString())
    }

    @Test
    fun `export CREATE, REWRITE and APPEND read back, and getFilePath finds the CREATE file`() {
        val names = listOf("id", "text")
        // The values hold the separator and quotes, so the writer must quote or escape them for
        // them to read back unchanged.
        val rows = listOf(ListRow(listOf(1, "a;b")), ListRow(listOf(2, "say \"hi\"")))
        // Header row, ';' as separator and a backslash as escape.
        val options = CsvOptions(headerRow = true, separator = ';', escapeSymbol = '\\')

        val create = LocalFileProperties(SaveOption.CREATE, folder.path, "out.csv")
        val exporter = descriptor.createExporter(create, options)
        val created = exporter.generateNodeTableFile(rows.iterator(), names)
        // rowCount counts data rows, not the header.
        assertEquals(2, created.rowCount)
        // The exporter's own format, used to read its files back.
        val format = exporter.createFileFormat() as CsvFileFormat
        assertEquals(listOf(listOf("1", "a;b"), listOf("2", "say \"hi\"")), readAll(created.filePath.toString(), format).map { it.values })
        // getFilePath finds the timestamped name that CREATE produced.
        assertEquals(created.filePath.toString(), descriptor.getFilePath(create))

        val rewrite = LocalFileProperties(SaveOption.REWRITE, folder.path, "fixed.csv")
        descriptor.createExporter(rewrite, options).generateNodeTableFile(rows.iterator(), names)
        val again = descriptor.createExporter(rewrite, options).generateNodeTableFile(rows.take(1).iterator(), names)
        // The second REWRITE replaced the file, so only row 1 is left.
        assertEquals(listOf(listOf("1", "a;b")), readAll(again.filePath.toString(), format).map { it.values })

        val append = LocalFileProperties(SaveOption.APPEND, folder.path, "fixed.csv")
        descriptor.createExporter(append, options).generateNodeTableFile(rows.drop(1).iterator(), names)
        // APPEND adds row 2 after row 1 without a second header line, which would otherwise read
        // back as a row.
        assertEquals(listOf("1", "2"), readAll(again.filePath.toString(), format).map { it.values[0] })

        // Appending to a missing file writes its header first.
        val missing = LocalFileProperties(SaveOption.APPEND, folder.path, "new.csv")
        val appended = descriptor.createExporter(missing, options).generateNodeTableFile(rows.iterator(), names)
        assertEquals("id;text", File(appended.filePath.toString()).readLines().first())
    }

    @Test
    fun `auto charset or escape is refused, and header names are normalized`() {
        val format = descriptor.getFileFormat(sample)
        // Both an auto charset and an auto escape throw IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { descriptor.guessSchema(sample, format.copy(charset = AutoOrUserProperty.auto("UTF8"))) }
        assertFailsWith<IllegalArgumentException> { descriptor.guessSchema(sample, format.copy(escapeChar = AutoOrUserProperty.auto("\""))) }

        // The header names are a, an empty name, a again and a padded b; one data record has four
        // values.
        val headers = file("headers.csv", "a,,a, b \n1,2,3,4\n")
        val names = descriptor.guessSchema(headers, descriptor.getFileFormat(headers)).fileSchema.fields.map { it.name }
        // The empty name becomes Col_1, the repeated a becomes a_2, and the spaces around b are
        // trimmed.
        assertEquals(listOf("a", "Col_1", "a_2", "b"), names)
    }
}

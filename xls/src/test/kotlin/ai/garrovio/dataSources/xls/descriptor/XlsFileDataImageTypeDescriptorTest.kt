/*
 * Tests the XLS data source descriptor against workbooks that Apache POI writes into a temporary
 * folder. Each workbook has a filler first sheet and the data on its second sheet, which the
 * shared format selects with workSheetIndex 1. Tests read a workbook either a page at a time with
 * rows or in full through readAll, which sizes chunked from the guessed schema. Between them they
 * cover schema guessing, type inference, paging and row ids, both the .xls and the .xlsx layout,
 * and export with the CREATE, REWRITE and APPEND save options.
 */
package ai.garrovio.dataSources.xls.descriptor

import ai.garrovio.core.graph.dataimage.XlsFileFormat
import ai.garrovio.core.graph.introspection.kind.enums.SaveOption
import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.descriptor.DataRow
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.dataSources.file.XlsOptions
import ai.garrovio.types.graph.expression.PrimitiveType
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.io.files.Path
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class XlsFileDataImageTypeDescriptorTest {
    /**
     * Every workbook and export of a test goes into this one folder, and nothing here deletes it.
     */
    private val folder = Files.createTempDirectory("xls").toFile()
    private val descriptor = XlsFileDataImageTypeDescriptor(Path(folder.path))
    /**
     * The index counts from zero, so 1 selects the "data" sheet, not "first".
     */
    private val format = XlsFileFormat(workSheetIndex = 1)

    /**
     * Numbers are stored as doubles. The null price gets no cell value, which is how an empty cell
     * is tested.
     */
    private val data = listOf(listOf("a", 1.0, 1.5, true), listOf("b", 2.0, 2.25, false), listOf("c", 3.0, null, true))

    /** Two sheets; the second holds the data rows, under a header when asked, from firstRow on. */
    private fun workbook(name: String, header: Boolean, firstRow: Int = 0): String {
        // A ".xls" name gives the older binary HSSF workbook; any other name gives XSSF.
        val book = if (name.endsWith(".xls")) HSSFWorkbook() else XSSFWorkbook()
        book.createSheet("first").createRow(0).createCell(0).setCellValue("other")
        val sheet = book.createSheet("data")
        val rows = if (header) listOf(listOf("name", "count", "price", "ok")) + data else data
        rows.forEachIndexed { r, values ->
            val row = sheet.createRow(r + firstRow)
            values.forEachIndexed { c, value ->
                val cell = row.createCell(c)
                // No branch matches null, so that cell is created but left blank.
                when (value) {
                    is String -> cell.setCellValue(value)
                    is Double -> cell.setCellValue(value)
                    is Boolean -> cell.setCellValue(value)
                }
            }
        }
        val file = File(folder, name)
        file.outputStream().use { book.write(it) }
        return file.path
    }

    private class ListRow(private val values: List<Any>) : DataRow {
        override fun get(index: Int): Any? = values[index]
        override fun values(): List<Any> = values
        override fun valuesSequence(): Sequence<Any> = values.asSequence()
    }

    /**
     * The schema is guessed first because chunked needs its row count. The rows of each delivered
     * batch are appended in order.
     */
    private fun readAll(path: String, fileFormat: XlsFileFormat): List<FileContentRow> {
        val schema = descriptor.guessSchema(path, fileFormat).fileSchema
        val result = ArrayList<FileContentRow>()
        descriptor.createImporter(path, fileFormat, schema.columnCount, false).use {
            // The row count goes in both count arguments, so the whole sheet is read.
            it.chunked(schema.rowCountWithoutHeader, schema.rowCountWithoutHeader, 2, null) { _, rows -> result += rows.data }
        }
        return result
    }

    /**
     * Cells are read back as text: a whole double such as 1.0 shows as "1", booleans in lower
     * case, and the blank cell as an empty string.
     */
    private val expectedRows = listOf(listOf("a", "1", "1.5", "true"), listOf("b", "2", "2.25", "false"), listOf("c", "3", "", "true"))

    @Test
    fun `guessSchema gives sheets, fields, types and row counts`() {
        val path = workbook("book.xlsx", header = true)
        val (schema, found) = descriptor.guessSchema(path, format)
        assertEquals(listOf("first", "data"), found.sheets)
        assertEquals(listOf("name", "count", "price", "ok"), schema.fields.map { it.name })
        assertEquals(
            listOf(PrimitiveType.STRING, PrimitiveType.INTEGER, PrimitiveType.DECIMAL, PrimitiveType.BOOLEAN),
            schema.fields.map { it.type },
        )
        assertEquals(3, schema.rowCountWithoutHeader)
        // The name joins the file's base name and the sheet name: "book" plus "data" gives
        // "book-data".
        assertEquals("book-data", schema.suggestedTableName)

        val plain = workbook("plain.xlsx", header = false)
        // Without a header, all three sheet rows count as data rows.
        assertEquals(3, descriptor.guessSchema(plain, format.copy(headerRow = false)).fileSchema.rowCountWithoutHeader)
    }

    @Test
    fun `a sheet whose rows start below row zero is read whole`() {
        for (name in listOf("low.xlsx", "low.xls")) {
            val path = workbook(name, header = true, firstRow = 2)
            val schema = descriptor.guessSchema(path, format).fileSchema
            assertEquals(listOf(PrimitiveType.STRING, PrimitiveType.INTEGER, PrimitiveType.DECIMAL, PrimitiveType.BOOLEAN), schema.fields.map { it.type })
            assertEquals(3, schema.rowCountWithoutHeader)
            // The two blank rows above the data neither shift the columns nor add rows, in both
            // workbook types.
            assertEquals(expectedRows, readAll(path, format).map { it.values })
        }
    }

    @Test
    fun `typeInference gives the column types`() {
        assertEquals(
            listOf(PrimitiveType.STRING, PrimitiveType.INTEGER, PrimitiveType.DECIMAL, PrimitiveType.BOOLEAN),
            descriptor.typeInference(workbook("types.xlsx", header = true), format).map { it.type },
        )
    }

    @Test
    fun `rows returns pages numbered from the offset, with and without header`() {
        for (header in listOf(true, false)) {
            val path = workbook("rows$header.xlsx", header)
            // The column count is 4, matching the four data columns.
            descriptor.createImporter(path, format.copy(headerRow = header), 4, false).use { importer ->
                assertEquals(3, importer.rowCount)
                // rows takes an offset and a limit and does not count the header: rows(1, 1)
                // returns only the second data row, with id 1.
                assertEquals(listOf(FileContentRow(1, expectedRows[1])), importer.rows(1, 1))
                // A limit of 5 past the three rows returns just those three, numbered from 0.
                assertEquals(listOf(0, 1, 2), importer.rows(0, 5).map { it.rowId })
            }
        }
    }

    @Test
    fun `chunked delivers every row, with and without header`() {
        for (header in listOf(true, false)) {
            val rows = readAll(workbook("all$header.xlsx", header), format.copy(headerRow = header))
            // Rows from chunked are numbered from 1, while rows above numbers pages from 0.
            assertEquals(listOf(1, 2, 3), rows.map { it.rowId })
            assertEquals(expectedRows, rows.map { it.values })
        }
    }

    @Test
    fun `an xls workbook is read`() {
        assertEquals(expectedRows, readAll(workbook("old.xls", header = true), format).map { it.values })
    }

    @Test
    fun `export CREATE, REWRITE and APPEND read back, and getFilePath finds the CREATE file`() {
        val names = listOf("name", "value")
        val rows = listOf(ListRow(listOf("a", 1.5)), ListRow(listOf("b", 2.5)))
        val options = XlsOptions(headerRow = true)

        val create = LocalFileProperties(SaveOption.CREATE, folder.path, "out.xlsx")
        val exporter = descriptor.createExporter(create, options)
        val created = exporter.generateNodeTableFile(rows.iterator(), names)
        assertEquals(2, created.rowCount)
        // The format the exporter wrote is used to read its files back, so export and import
        // settings agree.
        val written = exporter.createFileFormat() as XlsFileFormat
        assertEquals(listOf(listOf("a", "1.5"), listOf("b", "2.5")), readAll(created.filePath.toString(), written).map { it.values })
        // getFilePath resolves the CREATE properties to the same path that the export returned.
        assertEquals(created.filePath.toString(), descriptor.getFilePath(create))

        val rewrite = LocalFileProperties(SaveOption.REWRITE, folder.path, "fixed.xlsx")
        descriptor.createExporter(rewrite, options).generateNodeTableFile(rows.iterator(), names)
        // REWRITE replaces the first file, so the second write of only row "a" leaves just that
        // row.
        val again = descriptor.createExporter(rewrite, options).generateNodeTableFile(rows.take(1).iterator(), names)
        assertEquals(listOf("a"), readAll(again.filePath.toString(), written).map { it.values[0] })

        // APPEND adds "b" after the existing "a" rather than replacing the file.
        descriptor.createExporter(rewrite.copy(saveOption = SaveOption.APPEND), options).generateNodeTableFile(rows.drop(1).iterator(), names)
        assertEquals(listOf("a", "b"), readAll(again.filePath.toString(), written).map { it.values[0] })

        // Appending to a missing file writes its header first.
        val missing = LocalFileProperties(SaveOption.APPEND, folder.path, "new.xlsx")
        val appended = descriptor.createExporter(missing, options).generateNodeTableFile(rows.iterator(), names)
        // The header is read back as the field names of the guessed schema.
        assertEquals(names, descriptor.guessSchema(appended.filePath.toString(), written).fileSchema.fields.map { it.name })
    }
}

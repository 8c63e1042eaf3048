/*
 * Reads rows from one sheet of a spreadsheet file for import. Files in xlsx form go through a
 * streaming reader, and other formats are loaded whole through WorkbookFactory. The file path,
 * sheet index, header flag and row mapping all come from the schema parser. Rows can be fetched in
 * pages or all at once, and close releases both the workbook and the file source.
 */
package ai.garrovio.dataSources.xls.descriptor

import ai.garrovio.backend.common.tools.files.source
import ai.garrovio.core.graph.dataimage.XlsFileFormat
import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.descriptor.DataSourceImporter
import ai.garrovio.dataSources.xls.discovery.XlsFileSchemaParser
import ai.garrovio.dataSources.xls.discovery.rowCount
import com.github.pjfanning.xlsx.StreamingReader
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.utils.io.streams.inputStream
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory

class XlsDataSourceImporter(
    filePath: String,
    fileFormat: XlsFileFormat,
    private val columnsCount: Int,
    isDraft: Boolean
) : DataSourceImporter() {

    companion object {
        private val logger = KotlinLogging.logger {  }
        private const val BUFFER_SIZE = 16 * 1024
    }

    private val parser: XlsFileSchemaParser = XlsFileSchemaParser(filePath, fileFormat, isDraft)
    private val stream = parser.path.source()
    /**
     * If opening fails, the file source is closed before the error is rethrown, because workBook
     * is not yet set for close() to use.
     */
    private val workBook: Workbook = runCatching {
        if (parser.isXlsx) {
            StreamingReader.builder()
                .rowCacheSize(200)
                .bufferSize(BUFFER_SIZE)
                .open(stream.inputStream())
        } else {
            WorkbookFactory.create(stream.inputStream())
        }
    }.onFailure { stream.close() }.getOrThrow()
    // A sheet index the workbook lacks fails construction, so what is open is closed here.
    private val sheet = runCatching { workBook.getSheetAt(parser.workSheetIndex) }.onFailure { close() }.getOrThrow()
    private val startRow: Int
    private val endRow: Int

    init {
        val headerRowOffset = if (parser.headerRow) 1 else 0
        endRow = sheet.rowCount
        // On an empty sheet the header offset is dropped, so calcRowCount gives 0 rather than -1.
        // A sheet of 10 rows with a header gives start 1 and 9 data rows.
        startRow = if (endRow == 0) 0 else headerRowOffset
    }

    override fun calcRowCount(): Int {
        return endRow - startRow
    }

    /**
     * Offset counts data rows, so the header is skipped first, and the parser gets the data-row
     * position: offset 50 gives indices 50, 51 and so on.
     */
    override fun rows(offset: Int, rowCount: Int): List<FileContentRow> {
        return sheet.asSequence()
            .drop(startRow + offset)
            .take(rowCount)
            .mapIndexed { index, row -> parser.getRow(offset + index, row, columnsCount) }
            .toList()
    }

    override fun allRows(
        needStop: () -> Boolean,
        errorHandler: (String, String) -> Unit,
        rowConsumer: ((Int) -> FileContentRow) -> Unit
    ) {
        // The header is dropped and at most calcRowCount rows are read. needStop is checked before
        // each row, and a true result returns from allRows at once.
        val count = calcRowCount()
        sheet.asSequence()
            .drop(startRow)
            .take(count)
            .forEach { row ->
                if (needStop()) return
                // The row is built lazily: the consumer calls the factory only if it needs the
                // row, numbered from the index it passes, as the CSV importer does.
                rowConsumer { parser.getRow(it + 1, row, columnsCount) }
            }
    }

    /**
     * Any failure while closing is logged as a warning and not thrown to the caller.
     */
    override fun close() {
        try {
            workBook.close()
            stream.close()
        } catch (closeException: Throwable) {
            logger.warn(closeException) { "IDataSourceImporter.close"}
        }
    }

}

/*
 * Writes a stream of data rows into a spreadsheet file, either in a new workbook or in the
 * workbook read back from the target file. The write mode decides whether the sheet is new, reused
 * or cleared, and whether a header row of column names is written. It is chosen from whether the
 * file exists and from the save option. The whole workbook is held in memory, filled, then written
 * back over the file, and the file is returned with the number of data rows written.
 */
package ai.garrovio.dataSources.xls.descriptor

import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.XlsFileFormat
import ai.garrovio.core.graph.introspection.kind.enums.SaveOption
import ai.garrovio.dataSources.descriptor.DataFile
import ai.garrovio.dataSources.descriptor.DataRow
import ai.garrovio.dataSources.descriptor.DataSourceExporter
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.dataSources.file.XlsOptions
import ai.garrovio.dataSources.utils.createFile
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Date
import kotlinx.io.asInputStream
import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import org.apache.poi.ss.usermodel.WorkbookFactory

class XlsDataSourceExporter(
    private val defaultOutputFolder: Path,
    private val fileProperties: LocalFileProperties,
    private val fileOptions: XlsOptions,
) : DataSourceExporter {

    /**
     * Only the header-row setting from the XLS options is carried into the format.
     */
    override fun createFileFormat(): FileFormat = XlsFileFormat(
        headerRow = fileOptions.headerRow,
    )

    override fun generateNodeTableFile(dataIterator: Iterator<DataRow>, columnNames: List<String>): DataFile {
        val destinationFile = createFile(defaultOutputFolder, fileProperties)

        // A missing file is always created fresh, an existing one is appended to only when the
        // save option is APPEND, and any other existing file is rewritten.
        val mode = when {
            !destinationFile.exists() -> XlsWriteMode.CREATE
            fileProperties.saveOption == SaveOption.APPEND -> XlsWriteMode.APPEND
            else -> XlsWriteMode.REWRITE
        }
        // Counts data rows only; the header row is not included.
        var rowCount = 0L
        (
             if (mode == XlsWriteMode.CREATE) WorkbookFactory.create(true) else SystemFileSystem.source(destinationFile).use { inputStream ->
                inputStream.buffered().use {
                     // The existing file is fully read into a workbook and its streams are closed
                     // here, before the same path is opened for writing below.
                     it.asInputStream().use { stream -> WorkbookFactory.create(stream) }
                }
            }
        ).use { workBook ->
            val sheet = when (mode) {
                XlsWriteMode.CREATE -> workBook.createSheet()

                // Appending continues on the first sheet, and any other sheets are left as they
                // are.
                XlsWriteMode.APPEND -> workBook.getSheetAt(0)

                // Sheets are removed from the last index down, so each removal doesn't shift the
                // indices still to visit.
                XlsWriteMode.REWRITE -> {
                    (workBook.numberOfSheets - 1 downTo 0).forEach { index ->
                        workBook.removeSheetAt(index)
                    }
                    workBook.createSheet()
                }
            }
            // Appending adds no header row, so data goes straight after the rows the sheet already
            // holds.
            if (mode != XlsWriteMode.APPEND) {
                val sheetRow = sheet.createRow(0)
                columnNames.forEachIndexed { index, value ->
                    sheetRow.createCell(index).setCellValue(value)
                }
            }
            dataIterator.forEach { dataRow ->
                rowCount++
                var index = 0
                // Each row goes after the current last row, so the first data row lands at 1 after
                // the header at 0. In append mode it lands after the sheet's existing rows.
                val sheetRow = sheet.createRow(sheet.lastRowNum + 1)
                for(value in dataRow.valuesSequence()) {
                    val cell = sheetRow.createCell(index)
                    // Only Double, Float and date values become typed cells; anything else,
                    // including integers, is stored as its toString text.
                    when (value) {
                        is Double -> cell.setCellValue(value)
                        is Float -> cell.setCellValue(value.toDouble())
                        is LocalDate -> cell.setCellValue(value)
                        is LocalDateTime -> cell.setCellValue(value)
                        is Date -> cell.setCellValue(value)
                        else -> cell.setCellValue(value.toString())
                    }
                    index++
                }
            }
            // Opened with append set to false, so the file is replaced by the full workbook, which
            // already holds any rows read back in append mode.
            SystemFileSystem.sink(destinationFile, false)
                .buffered()
                .use { sink ->
                    sink.asOutputStream().use { outputStream ->
                        workBook.write(outputStream)
                    }
                }
        }
        return DataFile(destinationFile, rowCount)
    }

}

/*
 * Reads a spreadsheet to describe its columns. It lists the workbook's sheets, samples rows from
 * the selected sheet to guess each column's type, names columns from the header row or by
 * position, and counts data rows. The cell extensions at the top turn any POI cell into display
 * text and a set of type probes, and both doParse and typeInference pass those through getFields.
 * XLSX files are read as a stream while other formats are loaded whole. Each parse opens the file
 * again and closes the stream and the workbook when it is done.
 */
package ai.garrovio.dataSources.xls.discovery

import ai.garrovio.backend.common.tools.files.getExtension
import ai.garrovio.backend.common.tools.files.getNameWithoutExtension
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.graph.dataimage.XlsFileFormat
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.introspection.kind.enums.DecimalSeparator
import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.discovery.FileSchemaParser
import ai.garrovio.inference.probes.BooleanProbe
import ai.garrovio.inference.probes.DecimalProbe
import ai.garrovio.inference.probes.DecimalProbeBase
import ai.garrovio.inference.probes.IntegerProbe
import ai.garrovio.inference.probes.StringProbe
import ai.garrovio.inference.probes.TypeGuesser
import ai.garrovio.inference.probes.TypeProbe
import ai.garrovio.tools.collections.fixedInitialCapacity
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.types.graph.expression.PrimitiveType
import com.github.pjfanning.xlsx.StreamingReader
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.InputStream
import java.text.NumberFormat
import kotlinx.io.asInputStream
import kotlinx.io.buffered
import kotlinx.io.files.SystemFileSystem
import org.apache.poi.ss.format.CellDateFormatter
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.CellType.BLANK
import org.apache.poi.ss.usermodel.CellType.BOOLEAN
import org.apache.poi.ss.usermodel.CellType.ERROR
import org.apache.poi.ss.usermodel.CellType.FORMULA
import org.apache.poi.ss.usermodel.CellType.NUMERIC
import org.apache.poi.ss.usermodel.CellType.STRING
import org.apache.poi.ss.usermodel.CellType._NONE
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.util.IOUtils

/**
 * Numeric cell text comes from the locale-dependent formatter below, so a probe for whole numbers
 * and probes for both decimal separators are all offered.
 */
private val numericProbes = setOf<DecimalProbeBase>(
        IntegerProbe(null),
        DecimalProbe(DecimalSeparator.COMMA),
        DecimalProbe(DecimalSeparator.PERIOD),
)
private val stringProbes = setOf(StringProbe)
private val booleanProbes = setOf(BooleanProbe)

// Formula cells are classified by the type of their cached result
private val Cell.valueCellType: CellType
    get() =
        if (cellType == FORMULA) {
            cachedFormulaResultType
        } else cellType

/**
 * Uses the default locale, with no grouping and room for 999 digits on each side, so 1234567.125
 * prints in full instead of in a grouped form cut to three decimals. The decimal mark follows the
 * JVM locale.
 */
private val precisionDoubleFormatter = NumberFormat.getInstance().apply {
    isGroupingUsed = false
    maximumIntegerDigits = 999
    maximumFractionDigits = 999
}

/**
 * Probes are chosen by the cell's value type. Blank and error cells, and formula cells whose
 * cached result is of those kinds, yield null.
 */
internal val Cell.probeSet: Set<TypeProbe>?
    get() = when (valueCellType) {
        NUMERIC -> numericProbes
        STRING -> stringProbes
        BOOLEAN -> booleanProbes
        FORMULA -> null
        _NONE -> error("Internal error: cell type ins _NONE")
        else -> null
    }

internal val Cell.valueAsString: String
    get() = when (valueCellType) {
        NUMERIC -> when {
            // Date-formatted numbers are converted from the spreadsheet serial value and printed
            // with the cell's own format string, so the text follows that format and not the raw
            // number.
            DateUtil.isCellDateFormatted(this) -> {
                val dt = DateUtil.getJavaDate(numericCellValue)
                CellDateFormatter(cellStyle.dataFormatString).format(dt)
            }
            else -> precisionDoubleFormatter.format(numericCellValue)
        }
        BOOLEAN -> booleanCellValue.toString()
        STRING -> stringCellValue
        BLANK -> ""
        // Error cells become the literal text ERROR instead of their error code.
        ERROR -> "ERROR"
        _NONE -> error("Internal error: cell type ins _NONE")
        else -> error("Unsupported cell type: $cellType")
    }

/**
 * Rows the sheet holds from its first row to its last, or, when lastRowNum is 0 or less, the rows
 * found by iterating the sheet, which covers both an empty sheet and a sheet with one row.
 */
internal val Sheet.rowCount: Int
    get() = if (lastRowNum <= 0) count() else lastRowNum - firstRowNum + 1

class XlsFileSchemaParser(
    filePath: String,
    fileFormat: XlsFileFormat,
    isDraft: Boolean = false
) : FileSchemaParser<XlsFileFormat>(filePath, fileFormat, isDraft) {

    /**
     * Only an extension that getExtension returns as exactly xlsx selects the streaming reader;
     * XLS and XLSM files go through WorkbookFactory.
     */
    val isXlsx: Boolean = path.getExtension() == "xlsx"
    /**
     * This is read from fileFormat on each access, so it follows reassignments of fileFormat such
     * as the one in doParse.
     */
    val workSheetIndex: Int get() = fileFormat.workSheetIndex

    init {
        // Lift POI's byte array size limit so large workbooks can be read
        IOUtils.setByteArrayMaxOverride(Int.MAX_VALUE)
    }

    override fun doParse(nameWithExtension: Boolean): FileSchema {
        logger.info { "Start to parse excel file: ${path.name}" }
        SystemFileSystem.source(path).buffered().asInputStream().use { inputStream ->
            createWorkbook(inputStream).use { workBook ->
                val sheets = mutableListOf<String>()
                for (i in 0 until workBook.numberOfSheets) {
                    val sheetName = workBook.getSheetName(i)
                    sheets.add(sheetName)
                }
                // Every sheet name is stored in fileFormat, while only the selected sheet is read
                // below.
                fileFormat = fileFormat.copy(sheets = sheets)

                // Throws if workSheetIndex is not a valid sheet position in this workbook.
                val sheet = workBook.getSheetAt(workSheetIndex)
                val fields = getFields(sheet, inferTypesFromData)
                // For sales.xlsx and sheet Q1 this gives sales-Q1, or sales-Q1.xlsx when
                // nameWithExtension is true.
                val nameWithSheet = "${path.getNameWithoutExtension()}-${sheet.sheetName}"
                val suggestedName = if (nameWithExtension) {
                    nameWithSheet + "." + path.getExtension()
                } else nameWithSheet
                // The header row is not counted.
                val count = (sheet.rowCount - if (headerRow) 1 else 0).coerceAtLeast(0).toLong()
                val normalizedFields = normalizeFieldNames(fields)
                // The count is clamped at zero, so an empty sheet with a header reports 0 instead
                // of -1, and 11 rows with a header report 10.
                return FileSchema(
                    normalizedFields,
                    count,
                    normalizedFields.size,
                    inferTypesFromData,
                    suggestedName,
                )
            }
        }
    }

    /**
     * Builds a row of exactly colsCount strings. A null row or a missing cell becomes an empty
     * string, and cells at index colsCount or beyond are ignored.
     */
    fun getRow(rowId: Int, row: Row?, colsCount: Int): FileContentRow {
        val result = ArrayList<String>(fixedInitialCapacity(colsCount))
        for (col in 0..<colsCount) {
            result.add(row?.getCell(col)?.valueAsString ?: "")
        }

        return FileContentRow(rowId, result)
    }

    /**
     * Column names come only from the first row, and only when headerRow is set. Column count and
     * types come from up to defaultSampleSize rows after it.
     */
    private fun getFields(sheet: Sheet, inferTypes: Boolean): List<FieldDeclaration> {
        val firstRow = sheet.firstOrNull() ?: return emptyList()

        val columnNames = mutableMapOf<Int, String?>()
        // Blank header cells get no entry and fall back to Col_n below. Duplicate header texts are
        // kept as they are here.
        if (headerRow) {
            firstRow.asSequence()
                .filter { it.valueAsString.isNotBlank() }
                .map { it.columnIndex to it.valueAsString }
                .forEach { columnNames[it.first] = it.second }
        }

        val typeGuesser = TypeGuesser()
        var colsCount = 0
        // The row sequence starts at the sheet's first row, which is the header row when there is one.
        val firstDataRow = if (headerRow) 1 else 0
        val maxRowsForTypeInference = GarrovioConfig.sampling.defaultSampleSize
        // Only sampled rows decide the column count, so header cells to the right of the last
        // sampled data cell produce no field.
        sheet.asSequence().drop(firstDataRow).take(maxRowsForTypeInference).filterNotNull().forEach { row ->
            if (inferTypes) {
                row.cellIterator().forEach { cell ->
                    typeGuesser.consumeCell(cell.columnIndex, true, cell.valueAsString, cell.probeSet)
                }
            }
            // lastCellNum is one past the last cell index and -1 for a row without cells. A row
            // whose last cell is at index 4 raises colsCount to 5, and an empty row leaves it
            // unchanged.
            val rowCellLastNum = row.lastCellNum.toInt()
            colsCount = colsCount.coerceAtLeast(rowCellLastNum)
        }
        return (0 until colsCount).map {
            val typeProbe = typeGuesser.getInferredType(it)
            // When the guesser gives no probe for a column, the column gets PrimitiveType.default
            // and that type's default format.
            val type = typeProbe?.type ?: PrimitiveType.default
            val fieldName = columnNames[it] ?: ("Col_$it")
            FieldDeclaration(
                fieldName,
                type,
                typeProbe?.format ?: type.formatOrDefault()
            )
        }
    }

    /**
     * Always infers types whatever inferTypesFromData says, and unlike doParse it leaves
     * fileFormat unchanged.
     */
    override fun typeInference(): List<FieldDeclaration> {
        SystemFileSystem.source(path).buffered().asInputStream().use { inputStream ->
            createWorkbook(inputStream).use { workBook ->
                val sheet = workBook.getSheetAt(workSheetIndex)
                val fields = getFields(sheet, true)
                return normalizeFieldNames(fields)
            }
        }
    }

    /**
     * The streaming reader keeps 200 rows in memory and reads the stream through an 8192-byte
     * buffer. WorkbookFactory detects the format from the content and loads the whole workbook.
     */
    private fun createWorkbook(inputStream: InputStream): Workbook = if (isXlsx) {
        StreamingReader.builder()
            .rowCacheSize(200)
            .bufferSize(8192)
            .open(inputStream)
    } else {
        WorkbookFactory.create(inputStream)
    }

    companion object {
        val logger: KLogger = KotlinLogging.logger { }
    }
}

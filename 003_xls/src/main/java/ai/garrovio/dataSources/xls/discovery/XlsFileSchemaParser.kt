package ai.garrovio.dataSources.xls.discovery

import ai.garrovio.backend.common.tools.files.getExtension
import ai.garrovio.backend.common.tools.files.getNameWithoutExtension
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.graph.dataimage.XlsFileFormat
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.discovery.FileSchemaParser
import ai.garrovio.inference.probes.TypeGuesser
import ai.garrovio.tools.collections.fixedInitialCapacity
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.types.graph.expression.PrimitiveType
import com.github.pjfanning.xlsx.StreamingReader
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.InputStream
import kotlinx.io.asInputStream
import kotlinx.io.buffered
import kotlinx.io.files.SystemFileSystem
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.util.IOUtils

class XlsFileSchemaParser(
    filePath: String,
    fileFormat: XlsFileFormat,
    isDraft: Boolean = false
) : FileSchemaParser<XlsFileFormat>(filePath, fileFormat, isDraft) {

    val isXlsx: Boolean = getExtension(path) == "xlsx"
    val workSheetIndex: Int get() = fileFormat.workSheetIndex

    init {
        // Lift POI's byte array size limit so large workbooks can be read
        IOUtils.setByteArrayMaxOverride(Int.MAX_VALUE)
    }

    override fun doParse(nameWithExtension: Boolean): FileSchema {
        logger.info { "Start to parse excel file: ${path.name}" }
        SystemFileSystem.source(path).buffered().asInputStream().use { inputStream ->
            val workBook = createWorkbook(inputStream)

            val sheets = mutableListOf<String>()
            for (i in 0 until workBook.numberOfSheets) {
                val sheetName = workBook.getSheetName(i)
                sheets.add(sheetName)
            }
            fileFormat = fileFormat.copy(sheets = sheets)

            val sheet = workBook.getSheetAt(workSheetIndex)
            val fields = getFields(sheet, inferTypesFromData)
            val nameWithSheet = "${getNameWithoutExtension(path)}-${sheet.sheetName}"
            val suggestedName = if (nameWithExtension) {
                nameWithSheet + "." + getExtension(path)
            } else nameWithSheet
            val count = if (sheet.lastRowNum == 0) sheet.count() else sheet.lastRowNum
            val normalizedFields = fields.normalizeFieldNames()
            return FileSchema(
                normalizedFields,
                count,
                normalizedFields.size,
                inferTypesFromData,
                suggestedName,
            )
        }
    }

    fun getRow(rowId: Int, row: Row?, colsCount: Int): FileContentRow {
        val result = ArrayList<String>(fixedInitialCapacity(colsCount))
        for (col in 0..<colsCount) {
            result.add(row?.getCell(col)?.let { getValueAsString(it) } ?: "")
        }

        return FileContentRow(rowId, result)
    }

    private fun getFields(sheet: Sheet, inferTypes: Boolean): List<FieldDeclaration> {
        val firstRow = sheet.firstOrNull() ?: return emptyList()

        val columnNames = mutableMapOf<Int, String?>()
        if (headerRow) {
            firstRow.asSequence()
                .filter { getValueAsString(it).isNotBlank() }
                .map { it.columnIndex to getValueAsString(it) }
                .forEach { columnNames[it.first] = it.second }
        }

        val typeGuesser = TypeGuesser()
        var colsCount = 0
        val firstDataRow = if (headerRow) sheet.firstRowNum + 1 else sheet.firstRowNum
        val maxRowsForTypeInference = GarrovioConfig.sampling.defaultSampleSize
        sheet.asSequence().drop(firstDataRow).take(maxRowsForTypeInference).filterNotNull().forEach { row ->
            if (inferTypes) {
                row.cellIterator().forEach { cell ->
                    typeGuesser.consumeCell(cell.columnIndex, true, getValueAsString(cell), getProbeSet(cell))
                }
            }
            val rowCellLastNum = row.lastCellNum.toInt()
            colsCount = colsCount.coerceAtLeast(rowCellLastNum)
        }
        return (0 until colsCount).map {
            val typeProbe = typeGuesser.getInferredType(it)
            val type = typeProbe?.type ?: PrimitiveType.default
            val fieldName = columnNames[it] ?: ("Col_$it")
            FieldDeclaration(
                fieldName,
                type,
                typeProbe?.format ?: type.formatOrDefault()
            )
        }
    }

    override fun typeInference(): List<FieldDeclaration> {
        SystemFileSystem.source(path).buffered().asInputStream().use { inputStream ->
            val workBook = createWorkbook(inputStream)
            val sheetAt = workBook.getSheetAt(workSheetIndex)
            val fields = getFields(sheetAt, true)
            return fields.normalizeFieldNames()
        }
    }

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

/*
 * Discovers the schema of a delimited text file: column names, row count, the line separator,
 * delimiter and quote found by the parser, and optionally column types inferred from the data.
 * Both doParse and typeInference build a parser through makeParser and attach a row processor. The
 * processor takes the first row as the field names and stops the stream after a bounded number of
 * rows. parseWithErrorHandling then feeds the file through that parser, decoded with the
 * configured charset. doParse writes detected values back into fileFormat before building the
 * FileSchema, and calls typeInference for a second pass only when types must come from the data.
 */
package ai.garrovio.dataSources.csv.discovery

import ai.garrovio.backend.common.tools.files.getNameWithoutExtension
import ai.garrovio.backend.common.tools.files.linesCount
import ai.garrovio.backend.common.tools.files.linesCountByJava
import ai.garrovio.core.graph.dataimage.CsvFileFormat
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.dataSources.csv.parser.CsvParser
import ai.garrovio.dataSources.csv.parser.CsvParserConfig
import ai.garrovio.dataSources.csv.parser.CsvParserInterface
import ai.garrovio.dataSources.csv.parser.ParsingContext
import ai.garrovio.dataSources.discovery.FileSchemaParser
import ai.garrovio.inference.probes.TypeGuesser
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.types.api.sources.AutoOrUserProperty
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.utils.io.charsets.forName
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.io.asInputStream
import kotlinx.io.buffered
import kotlinx.io.files.SystemFileSystem

class CSVFileSchemaParser(
    filePath: String,
    fileFormat: CsvFileFormat,
    isDraft: Boolean = false,
) : FileSchemaParser<CsvFileFormat>(filePath, fileFormat, isDraft) {
    companion object {
        val logger: KLogger = KotlinLogging.logger {}
        /**
         * Row cap for the metadata pass in doParse, applied only when the file's line count is
         * known.
         */
        const val NUMBER_OF_LINES_FOR_DETECT_META = 5000
        /**
         * With a header row each cell's text becomes the field name; otherwise names are
         * positional from 1, so a three-cell row yields Col_1, Col_2, Col_3.
         */
        fun getSchemeFields(
            row: Array<String>,
            headerRow: Boolean,
        ): ArrayList<FieldDeclaration> {
            return row.mapIndexed { curCol, name ->
                if (headerRow) {
                    name ?: ""
                } else {
                    "Col_${curCol + 1}"
                }
            }.mapTo(ArrayList(row.size)) { FieldDeclaration(it) }
        }
    }

    val charset: AutoOrUserProperty<String> = fileFormat.charset

    val lineSeparatorChar: AutoOrUserProperty<String> = fileFormat.lineSeparatorChar

    /**
     * Lazy, so the file is counted at most once per instance and only when doParse first needs the
     * count; the result is -1 when counting failed.
     */
    private val fileLinesCount = lazy {
        val separatorString = lineSeparatorChar.value
        countFileLines(separatorString)
    }
    /**
     * Charset and escape char must be explicit, or IllegalArgumentException is thrown; for the
     * other settings the first character of each value is used, and detection is turned on exactly
     * where the property is auto. The input buffer is 8 MiB (8 × 1024 × 1024).
     */
    private fun getCsvConfig(isHeaderExtractionEnabled: Boolean = headerRow): CsvParserConfig {
        if (fileFormat.charset.isAuto())
            throw IllegalArgumentException("Charset autodetection doesn't supported")

        if (fileFormat.escapeChar.isAuto())
            throw IllegalArgumentException("Escape char autodetection doesn't supported")
        return CsvParserConfig(
            delimiter = fileFormat.separatorChar.value[0],
            quote = fileFormat.quoteChar.value[0],
            quoteEscape = fileFormat.escapeChar.value[0],
            lineSeparator = fileFormat.lineSeparatorChar.value,
            headerExtractionEnabled = isHeaderExtractionEnabled,
            maxColumns = fileFormat.maxColumns,
            maxCharsPerColumn = fileFormat.maxCharsPerColumn,
            lineSeparatorDetectionEnabled = fileFormat.lineSeparatorChar.isAuto(),
            delimiterDetectionEnabled = fileFormat.separatorChar.isAuto(),
            quoteDetectionEnabled = fileFormat.quoteChar.isAuto(),
            inputBufferSize = 8388608,
            errorHandler = { error, inputRow ->
                logger.warn(error) { inputRow.toString() }
            },
        )
    }
    /**
     * The row processor replaces any processor in the base config, so each call returns a parser
     * bound to its own pass.
     */
    fun makeParser(
        isHeaderExtractionEnabled: Boolean = headerRow,
        recordErrorHandler: (String, String) -> Unit = { _, _ -> },
        processor: ((Array<String>, Int, ParsingContext) -> Unit)? = null,
    ): CsvParserInterface {
        val config = getCsvConfig(isHeaderExtractionEnabled).copy(processor = processor)
        val errorBag = mutableSetOf<String>()

        // Errors are deduplicated by message per parser: 100 rows failing with the same message
        // give one warning and one recordErrorHandler call.
        val errorHandler: (String, String) -> Unit = { line, error ->
            if (!errorBag.contains(error)) {
                logger.warn { "Can't read row: $line: $error" }
                recordErrorHandler(line, error)
                errorBag += error
            }
        }
        return CsvParser.create(config, errorHandler)
    }


    override fun doParse(nameWithExtension: Boolean): FileSchema {
        logger.info { "Start parsing csv file meta: ${path.name}" }
        return run {
            var curRow = 0L
            var fields: List<FieldDeclaration> = emptyList()

            // Capped at MAX_ROWS_TO_EVALUATE_IN_LOCAL_FILES + 2 by countFileLines, or -1 if
            // counting failed.
            var rowsCount = fileLinesCount.value

            // Header extraction is off, so the header line reaches the processor as row 0 and
            // supplies the field names.
            val parser = makeParser(
                isHeaderExtractionEnabled = false,
                processor = { row, _, context ->
                    if (curRow == 0L) {
                        fields = getSchemeFields(row, headerRow)
                    }

                    if (rowsCount != -1L && (curRow > NUMBER_OF_LINES_FOR_DETECT_META)) {
                        logger.debug { "Exceed number of lines for detect meta, stop" }
                        // The check runs before curRow is incremented, so rows 0 through 5000 are
                        // processed and stop is requested on the 5002nd row. With an unknown count
                        // (-1) the whole file is read, and curRow becomes the row count.
                        context.stop()
                    }
                    curRow++
                },
            )

            parseWithErrorHandling("Parsing csv file meta", parser)

            // True when the pass ended without hitting the cap but delivered fewer rows than
            // counted lines; for example, 1200 lines but 1150 rows gives rowsCount = 1150.
            val countedUnparsableRows = rowsCount > curRow && curRow <= NUMBER_OF_LINES_FOR_DETECT_META

            if (rowsCount == -1L || countedUnparsableRows) {
                rowsCount = curRow
            }

            // Detected values are written back only for properties still marked auto, so values
            // the user set are kept.
            parser.getDetectedFormat()?.let {
                if (fileFormat.lineSeparatorChar.isAuto()) {
                    fileFormat = fileFormat.copy(
                        lineSeparatorChar = fileFormat.lineSeparatorChar.withAutoValue(it.lineSeparatorString),
                    )
                }
                if (fileFormat.separatorChar.isAuto()) {
                    fileFormat = fileFormat.copy(
                        separatorChar = fileFormat.separatorChar.withAutoValue(it.delimiter),
                    )
                }
                if (fileFormat.quoteChar.isAuto()) {
                    fileFormat = fileFormat.copy(
                        quoteChar = fileFormat.quoteChar.withAutoValue(it.quote),
                    )
                }
            }

            // The header line was counted as a row above, so it is removed here.
            if (headerRow) {
                rowsCount -= 1
            }

            // columnCount comes from the width of the first row.
            FileSchema(
                fields = if (!inferTypesFromData) normalizeFieldNames(fields) else typeInference(),
                rowCountWithoutHeader = rowsCount,
                columnCount = fields.size,
                inferTypesFromData = fileFormat.inferTypesFromData,
                suggestedTableName = if (nameWithExtension) path.name else path.getNameWithoutExtension(),
            )
        }
    }

    /**
     * A one-character separator is counted directly. A longer separator containing "\n", such as
     * "\r\n", is counted by '\n'. Anything else goes to linesCountByJava. Any exception gives -1,
     * and counts that take longer than one second are logged.
     */
    private fun countFileLines(separator: String): Long {
        val mark = TimeSource.Monotonic.markNow()
        return try {
            val maxLines = GarrovioConfig.MAX_ROWS_TO_EVALUATE_IN_LOCAL_FILES + 2L
            when {
                separator.length == 1 ->
                    linesCount(path = path, newLineChar = separator.first(), maxLines = maxLines)
                separator.contains("\n") ->
                    linesCount(path = path, newLineChar = '\n', maxLines = maxLines)
                else -> linesCountByJava(path = path, maxLines = maxLines)
            }
        } catch (e: Exception) {
            logger.warn { "Count lines: ${e.message}" }
            -1L
        }.also {
            val duration = mark.elapsedNow()
            if (duration > 1.seconds) {
                logger.warn { "File lines were counted in $duration" }
            }
        }
    }

    /**
     * Reads the file again and feeds sampled data rows to a TypeGuesser, matching the guessed
     * types to fields by column index.
     */
    override fun typeInference(): List<FieldDeclaration> {
        logger.info { "Start type inference: ${path.name}" }
        val typeGuesser = TypeGuesser()
        val samplesMaxRowsCount = GarrovioConfig.sampling.defaultSampleSize
        var curRow = 0L
        var fields = emptyList<FieldDeclaration>()

        val parser = makeParser(
            isHeaderExtractionEnabled = false,
            processor = { row, _, context ->
                if (curRow == 0L) {
                    fields = getSchemeFields(row, headerRow)
                }

                val headerSkipped = !(curRow == 0L && headerRow)

                curRow++

                if (inferTypesFromData && (curRow < samplesMaxRowsCount) && headerSkipped) {
                    typeGuesser.consumeArray(row, curRow < samplesMaxRowsCount)
                } else if (headerSkipped) {
                    context.stop()
                }
            },
        )

        parseWithErrorHandling("Type Inference", parser)

        // Columns with no inferred probe keep their normalized declaration. A probe without a
        // format falls back to its type's default format.
        return normalizeFieldNames(fields).mapIndexed { i, f ->
            val probe = typeGuesser.getInferredType(i)
            if (probe != null) {
                val type = probe.type
                val format = probe.format ?: probe.type.formatOrDefault()
                f.copy(
                    type = type,
                    format = format,
                )
            } else f
        }
    }

    /**
     * Streams the file into the parser and maps failures. FileNotFoundException is rethrown as is.
     * An IllegalStateException caused by an IOException is swallowed, so the caller continues with
     * the rows delivered so far. Any other IllegalStateException is rethrown without logging, and
     * every other Throwable is logged and rethrown.
     */
    private fun parseWithErrorHandling(
        name: String,
        parser: CsvParserInterface,
    ) {
        try {
            val mark = TimeSource.Monotonic.markNow()
            // Only the exact value "UTF8" passes raw bytes to the parser; every other charset is
            // decoded through an InputStreamReader.
            if (charset.value == "UTF8")
                SystemFileSystem.source(path).use { source ->
                    source.buffered().use { buffer ->
                        buffer.asInputStream().use { stream ->
                            parser.parse(stream)
                        }
                    }
                }
            else
                SystemFileSystem.source(path).use { source ->
                    source.buffered().use { buffer ->
                        buffer.asInputStream().use { stream ->
                            InputStreamReader(
                                stream,
                                Charsets.forName(charset.value),
                            ).buffered()
                                .use {
                                    parser.parse(it)
                                }
                        }
                    }
                }
            val duration = mark.elapsedNow()
            // Passes slower than 100 ms are logged at warn level with their duration.
            if (duration > 100.milliseconds) {
                logger.warn { "Finish $name: $duration" }
            }
        } catch (e: FileNotFoundException) {
            throw e
        } catch (e: IllegalStateException) {
            if (e.cause !is IOException) {
                throw e
            }
        } catch (t: Throwable) {
            logger.warn(t) { "Common Error while $name" }
            throw t
        }
    }
}

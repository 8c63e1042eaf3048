/*
 * Gives row-level read access to a delimited text file whose format comes from a
 * CSVFileSchemaParser. The first call that needs row offsets scans the whole file once and lists
 * the character offset where each data line starts. rows then reopens the file, skips to the
 * offset of the requested start and lets the parser emit only the requested count. allRows instead
 * streams the whole file through the reader opened at construction, so that path works once per
 * instance.
 */
package ai.garrovio.dataSources.csv.descriptor

import ai.garrovio.backend.common.tools.files.source
import ai.garrovio.core.graph.dataimage.CsvFileFormat
import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.csv.discovery.CSVFileSchemaParser
import ai.garrovio.dataSources.descriptor.DataSourceImporter
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.utils.io.charsets.forName
import io.ktor.utils.io.streams.inputStream
import kotlinx.io.asInputStream
import kotlinx.io.buffered
import kotlinx.io.files.SystemFileSystem

internal class CsvDataSourceImporter(
    filePath: String,
    fileFormat: CsvFileFormat,
    private val colNumber: Int,
    isDraft: Boolean,
) : DataSourceImporter() {

    private val schemaParser = CSVFileSchemaParser(filePath, fileFormat, isDraft)
    private val charset = Charsets.forName(schemaParser.charset.value)
    private val path = schemaParser.path
    /**
     * Opened eagerly and used only by allRows, which closes it through use; close closes it again.
     */
    private val reader = path.source().inputStream().reader(charset)
    /**
     * Offsets are counted in decoded characters, not bytes, so they match the Reader.skip call in
     * rows.
     */
    internal val positions by lazy { calcPositions() }
    private val bufferSize = 8192

    private fun calcPositions(): List<Long> {
        // Without a header the first line is data, so readAllLines is true and offset 0 is kept.
        val knowLineSeparator = !schemaParser.lineSeparatorChar.isAuto()
        return if (knowLineSeparator) calcPositionsForTheLineSeparator(!schemaParser.headerRow)
        else calcPositionsForUnknownLineSeparator(!schemaParser.headerRow)
    }


    /**
     * build list of positions for the line separator that has defined in [lineSeparatorChar]
     */
    private fun calcPositionsForTheLineSeparator(readAllLines: Boolean): ArrayList<Long> {
        val result = ArrayList<Long>()

        // forEachLine drops each terminator, so its length is added back to step over it; e.g.
        // with "\r\n", the lines "a,b" and "1,2" give offsets 0 and 5.
        val lineSeparatorSize = schemaParser.lineSeparatorChar.value.length

        var position = 0L
        SystemFileSystem.source(path).use { rawSource ->

            rawSource.buffered().use { source ->

                source.asInputStream().use { inputStream ->

                    val bufferedReader = inputStream.reader(charset).buffered()

                    // With a header, position is still 0 only on the first line, so only that line
                    // is left out.
                    bufferedReader.forEachLine { line ->
                        if (readAllLines || position > 0) result.add(position)
                        position += line.length + lineSeparatorSize
                    }
                }
            }
        }
        return result
    }

    /**
     * build list of positions of the lines that follow a '\n'
     */
    private fun calcPositionsForUnknownLineSeparator(readAllLines: Boolean): ArrayList<Long> {
        val result = ArrayList<Long>()
        // Offsets are recorded just after each '\n', so the start of the first line has to be
        // added here when it holds data.
        if (readAllLines) result.add(0)

        val buffer = CharArray(bufferSize)

        var position = 0L
        SystemFileSystem.source(path).use { rawSource ->

            rawSource.buffered().use { source ->

                source.asInputStream().use { inputStream ->

                    inputStream.reader(charset).buffered().use { reader ->

                        // A read may give fewer chars than the buffer holds before the end, so
                        // only -1 ends the loop.
                        do {
                            val actualSize = reader.read(buffer)
                            for (i in 0 until actualSize) {
                                position += 1
                                when (buffer[i]) {
                                    '\n' -> {
                                        result.add(position)
                                    }
                                }

                            }
                        } while (actualSize >= 0)
                        // A file ending in '\n' would otherwise get an offset at its very end and
                        // an empty last row; for "a\nb\n" with no header, the offsets 0, 2, 4
                        // become 0, 2.
                        if (result.lastOrNull() == position) {
                            result.removeLast()
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Counts line starts, so one row here is one physical line of the file.
     */
    override fun calcRowCount() = positions.size

    override fun rows(offset: Int, rowCount: Int): List<FileContentRow> {

        // Clamps the request to the rows left after offset; e.g. 10 rows, offset 8 and rowCount 5
        // give 2, and a count of 0 returns before the file is opened.
        val count = rowCount.coerceAtMost(this.rowCount - offset)
        val result = ArrayList<FileContentRow>(count)
        if (count == 0) return result

        var i = offset
        // Row numbers start at offset and rise by one per parsed record; the parser is stopped
        // once count rows are collected, so the rest of the file is not read.
        val parser = schemaParser.makeParser(false) { row, length, context ->
            result.add(FileContentRow(i++, normalizeRow(row, length)))
            if (result.size == count) context.stop()
        }
        // A fresh source is opened, so each call is independent of the shared reader and of other
        // calls.
        SystemFileSystem.source(path).use { rawSource ->
            rawSource.buffered().use { source ->
                source.asInputStream().use { inputStream ->

                    inputStream.reader(charset).buffered().apply { skip(positions[offset]) }.use { bufferedReader ->
                        try {
                            parser.parse(bufferedReader)
                        } catch (e: Exception) {
                            logger.info { "Error while reading rows with offset: $offset, error: ${e.message}" }
                            throw e
                        }
                    }
                }
            }
        }
        return result
    }

    private fun normalizeRow(row: Array<out String?>, length: Int): List<String> {
        // E.g. with colNumber 1 and length 3, cells 0 and 1 come from the row and cell 2 is "".
        val cells = row.iterator()
        // Pads or trims each row to length; index positions above colNumber become empty strings
        // instead of reading further from the row. An empty cell arrives as null and becomes "".
        return (0..<length).map { if (it <= colNumber) cells.next() ?: "" else "" }
    }

    override fun allRows(
        needStop: () -> Boolean,
        errorHandler: (String, String) -> Unit,
        rowConsumer: ((Int) -> FileContentRow) -> Unit,
    ) {
        // The consumer receives a factory rather than a row, so a row is only built if the
        // consumer calls it; its number is the index passed in plus one.
        val parser =
            schemaParser.makeParser(recordErrorHandler = errorHandler) { row, length, context ->
                if (needStop()) context.stop() else rowConsumer { FileContentRow(it + 1, normalizeRow(row, length)) }
            }
        try {
            // use closes the shared reader when parsing ends, so a second call on the same
            // instance reads from a closed stream.
            reader.use { parser.parse(it) }
        } catch (e: Exception) {
            logger.info { "Error while reading all rows: ${e.message}" }
            // Unlike rows, a failure here is reported to errorHandler under "All rows" and not
            // rethrown.
            errorHandler("All rows", e.message ?: e.toString())
        }
    }

    override fun close() {
        // Any error from closing is swallowed, so close can follow allRows, which has already
        // closed the reader.
        runCatching { reader.close() }
    }
    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}

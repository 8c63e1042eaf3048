/*
 * Writes query result rows to a local CSV file and returns its path with the number of rows
 * written. The writer config and the advertised file format both take the separator and escape
 * from the same CSV options and use a fixed double-quote, so the written file matches its
 * description. generateNodeTableFile creates the destination, then opens a sink that appends or
 * overwrites according to the save option. It writes an optional header and then each row,
 * flushing before the nested streams close.
 */
package ai.garrovio.dataSources.csv.descriptor

import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.core.graph.dataimage.CsvFileFormat
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.introspection.kind.enums.SaveOption
import ai.garrovio.core.table.CellViewFormatter
import ai.garrovio.dataSources.csv.writer.CsvWriterConfig
import ai.garrovio.dataSources.csv.writer.UnivocityCsvWriter
import ai.garrovio.dataSources.descriptor.DataFile
import ai.garrovio.dataSources.descriptor.DataRow
import ai.garrovio.dataSources.descriptor.DataSourceExporter
import ai.garrovio.dataSources.file.CsvOptions
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.dataSources.utils.createFile
import ai.garrovio.types.api.sources.AutoOrUserProperty

import kotlinx.io.asOutputStream
import kotlinx.io.buffered
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.files.Path

/**
 * CSV exporter that bridges internal [DataRow] results with the internal CSV writer.
 * Streams rows one by one to avoid materialising entire query results in memory.
 */
internal open class CsvDataSourceExporter(
    private val defaultOutputFolder: Path,
    private val fileProperties: LocalFileProperties,
    private val fileOptions: CsvOptions
) : DataSourceExporter {

    /**
     * Built once, on first use, and reused by every export from this exporter; the line separator
     * follows the platform the exporter runs on.
     */
    private val csvWriterConfig by lazy {
        CsvWriterConfig(
            delimiter = fileOptions.separator,
            quote = QUOTE_CHAR,
            quoteEscape = fileOptions.escapeSymbol,
            lineSeparator = System.lineSeparator(),
        )
    }

    override fun createFileFormat(): FileFormat = CsvFileFormat(
        headerRow = fileOptions.headerRow,
        escapeChar = AutoOrUserProperty.user(value = fileOptions.escapeSymbol.toString()),
        quoteChar = AutoOrUserProperty.user(value = QUOTE_CHAR.toString()),
        separatorChar = AutoOrUserProperty.user(value = fileOptions.separator.toString()),
    )

    override fun generateNodeTableFile(
        dataIterator: Iterator<DataRow>,
        columnNames: List<String>,
    ): DataFile {
        val destinationFile = createFile(defaultOutputFolder, fileProperties)

        // Counts every row taken from the iterator, whatever its formatted values turn out to be.
        var rowCount = 0L

        val isAppending = fileProperties.saveOption == SaveOption.APPEND
        // Checked before the sink creates the file, so appending to a missing file writes the header.
        val writeHeader = !isAppending || !destinationFile.exists()

        // The nested use blocks close the CSV writer, stream and sink in reverse order, even if a
        // row write throws; in that case no DataFile is returned.
        SystemFileSystem.sink(destinationFile, append = isAppending).buffered().use { sink ->
            sink.asOutputStream().use {
                UnivocityCsvWriter.create(
                    it.bufferedWriter(Charsets.UTF_8),
                    csvWriterConfig
                ).use { csvWriter ->
                    if (writeHeader) {
                        csvWriter.writeHeaders(columnNames)
                    }

                    dataIterator.forEach { dataRow ->
                        rowCount++

                        csvWriter.writeRow(dataRow.valuesSequence().mapNotNull {
                            // Values that format to null are dropped rather than written as empty
                            // fields, so such a row has fewer fields than columnNames.
                            CellViewFormatter.formatValue(it, forBigQuery = true)
                        }.toList())
                    }

                    // Flush any pending data
                    csvWriter.flush()
                }
            }
        }

        return DataFile(
            filePath = destinationFile,
            rowCount = rowCount,
        )
    }

    companion object {
        /**
         * Shared by the writer config and the file format so the quote character in both always
         * matches.
         */
        private const val QUOTE_CHAR = '"'
    }
}

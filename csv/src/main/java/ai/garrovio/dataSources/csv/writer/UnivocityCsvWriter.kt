/*
 * Adapts the univocity CsvWriter to this module's CsvWriter interface. Both create factories build
 * univocity settings from a CsvWriterConfig and wrap a writer over either a stream or a Writer.
 * Every interface method then forwards unchanged to that delegate.
 */
package ai.garrovio.dataSources.csv.writer

import com.univocity.parsers.csv.CsvFormat
import com.univocity.parsers.csv.CsvWriterSettings
import java.io.OutputStream
import java.io.Writer

class UnivocityCsvWriter private constructor(
    private val delegate: com.univocity.parsers.csv.CsvWriter
) : CsvWriter {

    companion object {
        fun create(outputStream: OutputStream, config: CsvWriterConfig): CsvWriter {
            val settings = createSettings(config)
            return UnivocityCsvWriter(com.univocity.parsers.csv.CsvWriter(outputStream, settings))
        }

        fun create(writer: Writer, config: CsvWriterConfig): CsvWriter {
            val settings = createSettings(config)
            return UnivocityCsvWriter(com.univocity.parsers.csv.CsvWriter(writer, settings))
        }

        private fun createSettings(config: CsvWriterConfig): CsvWriterSettings {
            return CsvWriterSettings().apply {
                format = CsvFormat().apply {
                    delimiter = config.delimiter
                    quote = config.quote
                    quoteEscape = config.quoteEscape
                    // Because the quote escape also escapes itself, the default backslash is
                    // escaped with another backslash.
                    charToEscapeQuoteEscaping = config.quoteEscape
                    setLineSeparator(config.lineSeparator)
                }
            }
        }
    }

    override fun writeHeaders(headers: List<String>) {
        delegate.writeHeaders(headers)
    }

    override fun writeRow(row: Collection<*>) {
        delegate.writeRow(row)
    }

    override fun flush() {
        delegate.flush()
    }

    override fun close() {
        delegate.close()
    }
}

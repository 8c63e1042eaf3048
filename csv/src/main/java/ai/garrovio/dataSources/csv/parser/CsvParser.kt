/*
 * Builds a CSV parser on the univocity library from a CsvParserConfig and exposes it through
 * CsvParserInterface. create copies config values into a univocity CsvFormat and
 * CsvParserSettings. It turns the optional row processor and error handler into univocity
 * callbacks, then wraps everything in a parser instance. parse then pushes each row to the
 * processor. getDetectedFormat reads back the delegate's detected format as plain strings.
 */
package ai.garrovio.dataSources.csv.parser

import com.univocity.parsers.common.Context
import com.univocity.parsers.common.ProcessorErrorHandler
import com.univocity.parsers.common.processor.AbstractRowProcessor
import com.univocity.parsers.csv.CsvFormat
import com.univocity.parsers.csv.CsvParserSettings
import java.io.InputStream
import java.io.Reader
import java.util.Arrays
import com.univocity.parsers.common.ParsingContext as UnivocityParsingContext

public class CsvParser private constructor(
    private val delegate: UnivocityCsvParser,
) : CsvParserInterface {

    override fun parse(inputStream: InputStream) {
        delegate.parse(inputStream)
    }

    override fun parse(reader: Reader) {
        delegate.parse(reader)
    }

    override fun getDetectedFormat(): CsvFormatInfo? {
        // Returns null when the delegate reports no detected format; otherwise each char becomes a
        // one-character string.
        val format = delegate.detectedFormat ?: return null
        return CsvFormatInfo(
            delimiter = format.delimiter.toString(),
            quote = format.quote.toString(),
            quoteEscape = format.quoteEscape.toString(),
            lineSeparatorString = format.lineSeparatorString,
        )
    }

    public companion object {

        public fun create(
            config: CsvParserConfig,
            recordErrorHandler: (errorName: String, detail: String) -> Unit = { _, _ -> },
        ): CsvParserInterface {
            val csvFormat = CsvFormat().apply {
                delimiter = config.delimiter
                quote = config.quote
                quoteEscape = config.quoteEscape
                // The quote escape character is also used to escape itself.
                charToEscapeQuoteEscaping = config.quoteEscape
                setLineSeparator(config.lineSeparator)
            }

            val settings = CsvParserSettings().apply {
                isHeaderExtractionEnabled = config.headerExtractionEnabled
                // The input is left open when parsing ends, so whoever passed the stream or reader
                // must close it.
                isAutoClosingEnabled = false
                maxColumns = config.maxColumns
                maxCharsPerColumn = config.maxCharsPerColumn
                // Input is read on the calling thread rather than on a background reader thread.
                readInputOnSeparateThread = false
                format = csvFormat
                isLineSeparatorDetectionEnabled = config.lineSeparatorDetectionEnabled
                isDelimiterDetectionEnabled = config.delimiterDetectionEnabled
                isQuoteDetectionEnabled = config.quoteDetectionEnabled
                setInputBufferSize(config.inputBufferSize)

                // Without a processor no row callback is installed; with one, each parsed row is
                // forwarded with its univocity context wrapped in ParsingContextAdapter.
                config.processor?.let { proc ->
                    setProcessor(object : AbstractRowProcessor() {
                        override fun rowProcessed(row: Array<String>, context: UnivocityParsingContext) {
                            proc(row, row.size, ParsingContextAdapter(context))
                        }
                    })
                }

                // Errors raised while processing a row reach the handler with that row rendered by
                // Arrays.toString, such as [a, b], or null when no row was supplied.
                config.errorHandler?.let { handler ->
                    setProcessorErrorHandler(ProcessorErrorHandler<Context> { error, inputRow, _ ->
                        handler(error, if (inputRow != null) Arrays.toString(inputRow) else null)
                    })
                }
            }

            // recordErrorHandler defaults to a no-op and is passed to the wrapping parser class
            // along with the settings.
            val parser = UnivocityCsvParserWithErrorHandling(settings, recordErrorHandler)
            return CsvParser(parser)
        }
    }
}

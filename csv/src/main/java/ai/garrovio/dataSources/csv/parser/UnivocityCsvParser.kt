package ai.garrovio.dataSources.csv.parser

import com.univocity.parsers.common.AbstractParser
import com.univocity.parsers.common.input.InputAnalysisProcess
import com.univocity.parsers.csv.CsvFormat
import com.univocity.parsers.csv.CsvParserSettings

/**
 * CSV record parser on univocity's AbstractParser. Delimiter, quote and quote escape are plain
 * fields, so format detection can change them before the first record is read.
 */
open class UnivocityCsvParser(settings: CsvParserSettings) : AbstractParser<CsvParserSettings>(settings) {
    /**
     * Read once; the mutable fields below start from it, and format detection may overwrite them.
     */
    private val format: CsvFormat = settings.format
    var delimiter: Char = format.delimiter
    val delimiters: CharArray = charArrayOf(delimiter)
    var quote: Char = format.quote
    var quoteEscape: Char = format.quoteEscape
    private val escapeEscape: Char = format.charToEscapeQuoteEscaping
    /**
     * A record's end is checked against this single char only.
     */
    private val newLine: Char = format.normalizedNewline

    /**
     * The format in use once parsing began, with the detected line separator when detection is on;
     * null before parsing.
     */
    val detectedFormat: CsvFormat?
        get() {
            // Input is null until parsing starts, which gives the null result.
            val reader = input ?: return null
            // The clone keeps the settings' own format unchanged.
            return format.clone().also {
                it.delimiter = delimiter
                it.quote = quote
                it.quoteEscape = quoteEscape
                if (settings.isLineSeparatorDetectionEnabled) reader.lineSeparator?.let { s -> it.setLineSeparator(s) }
            }
        }

    override fun getInputAnalysisProcess(): InputAnalysisProcess? =
        if (settings.isDelimiterDetectionEnabled || settings.isQuoteDetectionEnabled)
            /**
             * The detector receives this parser so it can set delimiter and quote before the first
             * record is read.
             */
            InputAnalysisFormatDetector(settings, this, settings.formatDetectorRowSampleCount, whitespaceRangeStart)
        else null

    /**
     * Reads one record, starting at ch, into output; returns with ch at the record's newline.
     */
    override fun parseRecord() {
        // Whitespace is skipped first, so a line of only blanks counts as empty when leading
        // whitespace is ignored.
        skipLeadingWhitespace()
        // An empty line gives no record.
        if (ch == newLine) return
        while (true) {
            if (ch == quote) parseQuotedValue() else parseUnquotedValue()
            try {
                output.valueParsed()
            } catch (e: ArrayIndexOutOfBoundsException) {
                // Too many values: the rest of the record is skipped so parsing goes on at the next one.
                while (ch != newLine) ch = input.nextChar()
                // ch is now at the newline, so the next record starts clean.
                throw e
            }
            if (ch == newLine) return
            ch = input.nextChar()
            skipLeadingWhitespace()
        }
    }

    private fun skipLeadingWhitespace() {
        if (ignoreLeadingWhitespace) {
            // Stops at the delimiter or newline even when they are whitespace, such as a tab
            // delimiter, so empty values are kept.
            while (ch != delimiter && ch != newLine && ch <= ' ') ch = input.nextChar()
        }
    }

    private fun parseUnquotedValue() {
        while (ch != delimiter && ch != newLine) {
            if (ignoreTrailingWhitespace) output.appender.appendIgnoringWhitespace(ch) else output.appender.append(ch)
            ch = input.nextChar()
        }
    }

    /**
     * A quote inside the value is escaped by quoteEscape (doubled when both are the same char);
     * escapeEscape escapes quoteEscape itself. Text after the closing quote joins the value.
     */
    private fun parseQuotedValue() {
        val appender = output.appender
        appender.resetWhitespaceCount()
        ch = input.nextChar()
        while (true) {
            if (ch == quoteEscape || ch == escapeEscape) {
                val escape = ch
                ch = input.nextChar()
                when {
                    escape == quoteEscape && ch == quote -> appender.append(quote)
                    escape == escapeEscape && ch == quoteEscape && escape != quote -> appender.append(quoteEscape)
                    // When quote and escape are the same char and no quote follows, the first one
                    // was the closing quote, and ch already holds the next char.
                    escape == quote -> break
                    else -> {
                        appender.append(escape)
                        // ch was already read but not handled, so the loop looks at it again
                        // without advancing.
                        continue
                    }
                }
            } else if (ch == quote) {
                ch = input.nextChar()
                break
            } else {
                appender.append(ch)
            }
            ch = input.nextChar()
        }
        // Example: the input "ab"c gives the value abc.
        parseUnquotedValue()
    }
}

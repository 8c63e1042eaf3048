/*
 * Writes the delimiter, quote and quote escape that univocity's detector infers from sampled input
 * into the given parser, changing each group only when the settings enable its detection.
 */
package ai.garrovio.dataSources.csv.parser

import com.univocity.parsers.csv.CsvFormatDetector
import com.univocity.parsers.csv.CsvParserSettings

internal class InputAnalysisFormatDetector(
    private val settings: CsvParserSettings,
    private val parser: UnivocityCsvParser,
    maxRows: Int,
    whitespaceRangeStart: Int
) : CsvFormatDetector(maxRows, settings, whitespaceRangeStart) {

    override fun apply(delimiter: Char, quote: Char, quoteEscape: Char) {
        if (settings.isDelimiterDetectionEnabled) {
            parser.delimiter = delimiter
            // The first entry of the delimiters array is overwritten too, so both delimiter fields
            // hold the detected character.
            parser.delimiters[0] = delimiter
        }
        if (settings.isQuoteDetectionEnabled) {
            parser.quote = quote
            parser.quoteEscape = quoteEscape
        }
    }
}

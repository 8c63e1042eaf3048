/*
 * Settings for CsvParser.create; only delimiter, quote and quoteEscape are required, and detection
 * of each is off by default.
 */
package ai.garrovio.dataSources.csv.parser

public data class CsvParserConfig(
    val delimiter: Char,
    val quote: Char,
    val quoteEscape: Char,
    val lineSeparator: String = System.lineSeparator(),
    val headerExtractionEnabled: Boolean = false,
    val maxColumns: Int = 512,
    val maxCharsPerColumn: Int = 4096,
    val lineSeparatorDetectionEnabled: Boolean = false,
    val delimiterDetectionEnabled: Boolean = false,
    val quoteDetectionEnabled: Boolean = false,
    val inputBufferSize: Int = 8192 * 1024,
    val processor: ((row: Array<String>, rowNum: Int, context: ParsingContext) -> Unit)? = null,
    val errorHandler: ((error: Throwable, row: String?) -> Unit)? = null,
)

/*
 * Immutable, string-typed snapshot of the CSV format a parser detected.
 */
package ai.garrovio.dataSources.csv.parser

public data class CsvFormatInfo(
    val delimiter: String,
    val quote: String,
    val quoteEscape: String,
    val lineSeparatorString: String,
)

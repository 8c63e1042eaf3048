/*
 * Holds the delimiter, quote, escape and line-separator settings used for CSV writing.
 */
package ai.garrovio.dataSources.csv.writer

data class CsvWriterConfig(
    val delimiter: Char = ',',
    val quote: Char = '"',
    val quoteEscape: Char = '\\',
    val lineSeparator: String = System.lineSeparator(),
)

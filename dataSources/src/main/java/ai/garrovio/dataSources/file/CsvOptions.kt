/*
 * CSV variant of LocalFileOptions: a header-row flag, the field separator character and the escape
 * character.
 */
package ai.garrovio.dataSources.file

data class CsvOptions(
        val headerRow: Boolean,
        val separator: Char,
        val escapeSymbol: Char
) : LocalFileOptions

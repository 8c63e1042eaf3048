/*
 * XLS variant of LocalFileOptions, holding only a header-row flag, unlike CsvOptions.
 */
package ai.garrovio.dataSources.file

data class XlsOptions(
        val headerRow: Boolean
) : LocalFileOptions

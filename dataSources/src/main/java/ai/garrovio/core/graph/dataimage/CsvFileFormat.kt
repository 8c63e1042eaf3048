package ai.garrovio.core.graph.dataimage

import ai.garrovio.types.api.sources.AutoOrUserProperty

/**
 * Defaults read an ordinary CSV: line separator, separator and quote are detected, the escape is
 * a doubled quote and the charset is UTF8.
 */
data class CsvFileFormat(
    override val headerRow: Boolean = true,
    override val inferTypesFromData: Boolean = true,
    val lineSeparatorChar: AutoOrUserProperty<String> = AutoOrUserProperty.auto("\n"),
    val separatorChar: AutoOrUserProperty<String> = AutoOrUserProperty.auto(","),
    val quoteChar: AutoOrUserProperty<String> = AutoOrUserProperty.auto("\""),
    val escapeChar: AutoOrUserProperty<String> = AutoOrUserProperty.userDefaultQuotation,
    val charset: AutoOrUserProperty<String> = AutoOrUserProperty.userDefaultEncoding,
    val maxColumns: Int = 512,
    val maxCharsPerColumn: Int = 4096,
) : FileFormat

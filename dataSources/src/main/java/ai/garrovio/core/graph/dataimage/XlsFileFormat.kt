package ai.garrovio.core.graph.dataimage

/**
 * sheets holds the workbook's sheet names once the schema was parsed.
 */
data class XlsFileFormat(
    override val headerRow: Boolean = true,
    override val inferTypesFromData: Boolean = true,
    val workSheetIndex: Int = 0,
    val sheets: List<String> = emptyList(),
) : FileFormat

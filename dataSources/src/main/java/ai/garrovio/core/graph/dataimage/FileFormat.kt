package ai.garrovio.core.graph.dataimage

/**
 * Common type of the file formats a data source is read with.
 */
interface FileFormat {
    /**
     * CsvFileFormat and XlsFileFormat both default these two to true.
     */
    val headerRow: Boolean
    val inferTypesFromData: Boolean
}

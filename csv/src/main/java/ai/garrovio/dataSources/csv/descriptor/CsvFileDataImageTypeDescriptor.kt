/*
 * Connects CSV and TSV files to the generic file data-source machinery. It names the source type
 * and extensions, builds output paths, and creates the schema parser, importer and exporter for
 * the CSV format. Export uses a fixed format built from the user's CsvOptions. Import receives a
 * format worked out elsewhere and passes it on to CsvDataSourceImporter.
 */
package ai.garrovio.dataSources.csv.descriptor

import ai.garrovio.core.graph.dataimage.CsvFileFormat
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.dataSources.csv.discovery.CSVFileSchemaParser
import ai.garrovio.dataSources.descriptor.DataSourceExporter
import ai.garrovio.dataSources.descriptor.DataSourceImporter
import ai.garrovio.dataSources.descriptor.FileDataImageTypeDescriptor
import ai.garrovio.dataSources.discovery.FileSchemaParser
import ai.garrovio.dataSources.file.CsvOptions
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.dataSources.utils.generatePathString
import ai.garrovio.types.api.sources.AutoOrUserProperty
import ai.garrovio.types.api.sources.DataSourceType
import kotlinx.io.files.Path

class CsvFileDataImageTypeDescriptor(private val defaultOutputFolder: Path) :
    FileDataImageTypeDescriptor<CsvFileFormat, CsvOptions> {
    /**
     * Qualified with Companion because a bare dataSourceType here would refer to this property
     * itself rather than to the companion's value.
     */
    override val dataSourceType: DataSourceType = Companion.dataSourceType
    override val fileExtensions: Set<String> = fileExtensionsSet


    override fun getFilePath(
        fileProperties: LocalFileProperties,
    ) = generatePathString(fileExtensions, defaultOutputFolder, fileProperties)

    /**
     * Only headerRow and the separator come from the options; the "\n" line separator, the default
     * quote, the backslash escape and the default encoding are fixed, and all are set as user
     * values rather than auto ones.
     */
    override fun destinationProperties(fileOptions: CsvOptions) = CsvFileFormat(
        headerRow = fileOptions.headerRow,
        lineSeparatorChar = AutoOrUserProperty.user("\n"),
        separatorChar = AutoOrUserProperty.user(fileOptions.separator.toString()),
        quoteChar = AutoOrUserProperty.userDefaultQuotation,
        escapeChar = AutoOrUserProperty.user("\\"),
        charset = AutoOrUserProperty.userDefaultEncoding
    )


    override fun makeFileSchemaParser(
        filePath: String,
        properties: CsvFileFormat,
    ): FileSchemaParser<CsvFileFormat> = CSVFileSchemaParser(filePath, properties)

    override fun createImporter(
        filePath: String,
        fileFormat: FileFormat,
        columnsCount: Int,
        isDraft: Boolean,
    ): DataSourceImporter {

        // fileFormat must be a CsvFileFormat; the cast throws ClassCastException for any other
        // FileFormat.
        return CsvDataSourceImporter(
            filePath,
            fileFormat as CsvFileFormat,
            colNumber = columnsCount,
            isDraft = isDraft
        )
    }

    override fun createExporter(
        fileProperties: LocalFileProperties,
        fileOptions: CsvOptions,
    ): DataSourceExporter {
        return CsvDataSourceExporter(defaultOutputFolder, fileProperties, fileOptions)
    }

    /**
     * Returns a default CsvFileFormat without reading the file at filePath.
     */
    override fun getFileFormat(filePath: String): CsvFileFormat =
        CsvFileFormat()

    companion object {
        val dataSourceType = DataSourceType.CSV
        private val fileExtensionsSet = setOf("CSV", "TSV")
    }
}

/*
 * Connects the spreadsheet data source to its file handling. It reports the accepted extensions
 * and builds output paths under a fixed default folder. It also hands out the schema parser,
 * importer and exporter that read or write workbooks. The default folder given at construction is
 * used both for path generation and by every exporter created here, so both resolve files against
 * the same place.
 */
package ai.garrovio.dataSources.xls.descriptor

import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.XlsFileFormat
import ai.garrovio.dataSources.descriptor.DataSourceExporter
import ai.garrovio.dataSources.descriptor.DataSourceImporter
import ai.garrovio.dataSources.descriptor.FileDataImageTypeDescriptor
import ai.garrovio.dataSources.discovery.FileSchemaParser
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.dataSources.file.XlsOptions
import ai.garrovio.dataSources.utils.generatePathString
import ai.garrovio.dataSources.xls.discovery.XlsFileSchemaParser
import ai.garrovio.types.api.sources.DataSourceType
import kotlinx.io.files.Path

class XlsFileDataImageTypeDescriptor(
    private val defaultOutputFolder: Path,
) : FileDataImageTypeDescriptor<XlsFileFormat, XlsOptions> {

    override val dataSourceType: DataSourceType = Companion.dataSourceType
    override val fileExtensions: Set<String> = fileExtensionsSet

    override fun getFilePath(fileProperties: LocalFileProperties): String {
        return generatePathString(fileExtensions, defaultOutputFolder, fileProperties)
    }


    override fun destinationProperties(fileOptions: XlsOptions) =
        XlsFileFormat(fileOptions.headerRow, false, 0)

    override fun makeFileSchemaParser(filePath: String, properties: XlsFileFormat): FileSchemaParser<XlsFileFormat> {
        return XlsFileSchemaParser(filePath, properties)
    }

    override fun createImporter(filePath: String, fileFormat: FileFormat, columnsCount: Int, isDraft: Boolean): DataSourceImporter =
        XlsDataSourceImporter(filePath, fileFormat as XlsFileFormat, columnsCount, isDraft)

    override fun createExporter(fileProperties: LocalFileProperties, fileOptions: XlsOptions): DataSourceExporter {
        return XlsDataSourceExporter(defaultOutputFolder, fileProperties, fileOptions)
    }

    /**
     * Returns a default XlsFileFormat whatever the path is, without opening the file.
     */
    override fun getFileFormat(filePath: String): XlsFileFormat =
        XlsFileFormat()

    companion object {
        val dataSourceType: DataSourceType = DataSourceType.XLSX
        private val fileExtensionsSet = setOf("XLS", "XLSX", "XLSM")
    }
}

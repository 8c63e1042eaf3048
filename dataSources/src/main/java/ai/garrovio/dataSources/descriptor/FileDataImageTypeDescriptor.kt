/*
 * Describes one kind of local data file, typed by its format T and options O: its source type,
 * extensions and path, how its format is built from options or from a file, and which schema
 * parser, importer and exporter handle it.
 */
package ai.garrovio.dataSources.descriptor

import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.dataSources.FileSchemaWithFormat
import ai.garrovio.dataSources.discovery.FileSchemaParser
import ai.garrovio.dataSources.file.LocalFileOptions
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.types.api.sources.DataSourceType

interface FileDataImageTypeDescriptor<T : FileFormat, O : LocalFileOptions> {
    fun getFilePath(fileProperties: LocalFileProperties): String
    val dataSourceType: DataSourceType
    val fileExtensions: Set<String>
    fun destinationProperties(fileOptions: O): T
    fun makeFileSchemaParser(filePath: String, properties: T): FileSchemaParser<T>

    /**
     * Builds a new parser on each call and returns its parse result, the schema paired with the
     * parser's format.
     */
    fun guessSchema(filePath: String, properties: T, nameWithExtension: Boolean = false): FileSchemaWithFormat<T> {
        return makeFileSchemaParser(filePath, properties).parse(nameWithExtension)
    }

    /**
     * Uses a separate parser from guessSchema, so nothing is shared between the two calls.
     */
    fun typeInference(filePath: String, properties: T): List<FieldDeclaration> {
        return makeFileSchemaParser(filePath, properties).typeInference()
    }

    fun createImporter(filePath: String, fileFormat: FileFormat, columnsCount: Int, isDraft: Boolean): DataSourceImporter
    fun createExporter(fileProperties: LocalFileProperties, fileOptions: O): DataSourceExporter
    fun getFileFormat(filePath: String): T
}

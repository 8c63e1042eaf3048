/*
 * Base for parsers that read a file's schema for a format T: a subclass implements doParse and
 * typeInference, and parse wraps the resulting schema with the current format. headerRow and
 * inferTypesFromData are copied once from the format given at construction, so they keep those
 * values even if fileFormat is later reassigned.
 */
package ai.garrovio.dataSources.discovery

import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.dataSources.FileSchemaWithFormat
import kotlinx.io.files.Path

abstract class FileSchemaParser<T : FileFormat>(
    filePath: String,
    fileFormat: T,
    isDraft: Boolean = false
) {
    protected var fileFormat: T = fileFormat //TODO: why var?
    val path: Path = Path(filePath)
    /**
     * Draft parsing never infers types from data, whatever the format says.
     */
    protected val inferTypesFromData = !isDraft && this.fileFormat.inferTypesFromData
    val headerRow = this.fileFormat.headerRow

    protected abstract fun doParse(nameWithExtension: Boolean): FileSchema
    fun parse(nameWithExtension: Boolean = false): FileSchemaWithFormat<T> =
        FileSchemaWithFormat(doParse(nameWithExtension), fileFormat)

    abstract fun typeInference(): List<FieldDeclaration>

    /**
     * Trims names, drops identifier-ignorable chars, replaces empty names with `Col_N`
     * and makes names unique; fields whose name changed are copied with the new name.
     */
    protected fun normalizeFieldNames(fields: List<FieldDeclaration>): List<FieldDeclaration> {
        val usedNames = mutableSetOf<String>()
        var idx = 1
        return fields.map { field ->
            // TODO: need correct logic of normalization
            var newName = field.name.trim()
                .filter { !Character.isIdentifierIgnorable(it) || Character.isSpaceChar(it) }

            // idx is shared across all fields, so suffixes keep growing: names a, a, a, and an
            // empty name become a, a_1, a_2 and Col_3.
            while (newName.isEmpty() || usedNames.contains(newName)) {
                newName = if (newName.isEmpty()) "Col_$idx" else "${newName}_$idx"
                idx++
            }
            usedNames.add(newName)
            // Unchanged fields are returned as the same instance.
            if (newName != field.name) {
                field.copy(name = newName)
            } else {
                field
            }
        }
    }
}

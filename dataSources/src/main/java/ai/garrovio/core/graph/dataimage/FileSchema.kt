/*
 * Detected file layout: fields, data rows without the header, column count and a suggested table
 * name.
 */
package ai.garrovio.core.graph.dataimage

import ai.garrovio.core.graph.introspection.field.FieldDeclaration

data class FileSchema(
    val fields: List<FieldDeclaration>,
    val rowCountWithoutHeader: Long,
    val columnCount: Int,
    val inferTypesFromData: Boolean,
    val suggestedTableName: String,
)

/*
 * A column's name and type; the format defaults from the type, "." for DECIMAL.
 */
package ai.garrovio.core.graph.introspection.field

import ai.garrovio.types.graph.expression.PrimitiveType

data class FieldDeclaration(
    val name: String,
    val type: PrimitiveType = PrimitiveType.default,
    val format: String? = type.formatOrDefault(),
)

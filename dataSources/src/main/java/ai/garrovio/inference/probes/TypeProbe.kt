package ai.garrovio.inference.probes

import ai.garrovio.types.graph.expression.PrimitiveType

/**
 * Tells whether a cell's text can be read as type, in format.
 */
interface TypeProbe {
    /**
     * Type and format are what an inferred field takes on.
     */
    val type: PrimitiveType
    /**
     * Format holds the decimal separator for decimal probes and is null for the others.
     */
    val format: String?
    fun matches(value: String): Boolean
}

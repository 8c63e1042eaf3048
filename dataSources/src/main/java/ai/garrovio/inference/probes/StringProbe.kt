/*
 * Fallback probes: StringProbe accepts any text, and BooleanProbe accepts only true or false in
 * any letter case, ignoring surrounding whitespace.
 */
package ai.garrovio.inference.probes

import ai.garrovio.types.graph.expression.PrimitiveType

object StringProbe : TypeProbe {
    override val type = PrimitiveType.STRING
    override val format: String? = null
    override fun matches(value: String) = true
}

object BooleanProbe : TypeProbe {
    override val type = PrimitiveType.BOOLEAN
    override val format: String? = null
    override fun matches(value: String) =
        value.trim().equals("true", ignoreCase = true) || value.trim().equals("false", ignoreCase = true)
}

/*
 * Regex probes for integer and decimal text, matched against the trimmed value. Equality compares
 * the class and the separator, so newly built probes are found in the sets and lists of probes.
 */
package ai.garrovio.inference.probes

import ai.garrovio.core.graph.introspection.kind.enums.DecimalSeparator
import ai.garrovio.types.graph.expression.PrimitiveType
import java.util.Objects

/**
 * Numeric probes; two of the same class and separator are equal.
 */
sealed class DecimalProbeBase(val separator: DecimalSeparator?) : TypeProbe {
    protected abstract val pattern: Regex

    override fun matches(value: String): Boolean = pattern.matches(value.trim())

    override fun equals(other: Any?): Boolean =
        other is DecimalProbeBase && other.javaClass == javaClass && other.separator == separator

    override fun hashCode(): Int = Objects.hash(javaClass, separator)
}

class IntegerProbe(separator: DecimalSeparator?) : DecimalProbeBase(separator) {
    override val type = PrimitiveType.INTEGER
    override val format: String? = null
    /**
     * The separator plays no part in matching: "+7" and "-20" match, but "1.5" does not.
     */
    override val pattern = Regex("[+-]?\\d+")
}

class DecimalProbe(separator: DecimalSeparator) : DecimalProbeBase(separator) {
    override val type = PrimitiveType.DECIMAL
    override val format: String = separator.symbol.toString()
    /**
     * The fraction is optional, so "3" matches with either separator, while "1.5" matches only
     * PERIOD.
     */
    override val pattern = Regex("[+-]?\\d+(" + Regex.escape(format) + "\\d+)?")
}

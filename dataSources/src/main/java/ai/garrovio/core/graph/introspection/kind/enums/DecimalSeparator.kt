/*
 * The decimal mark a numeric column uses, with its character.
 */
package ai.garrovio.core.graph.introspection.kind.enums

enum class DecimalSeparator(val symbol: Char) {
    COMMA(','),
    PERIOD('.'),
}

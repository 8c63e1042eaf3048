package ai.garrovio.inference.probes

import ai.garrovio.core.graph.introspection.kind.enums.DecimalSeparator

/**
 * Keeps, per column, the probes that matched every value seen so far.
 */
class TypeGuesser {
    /**
     * The key is the column index. A column with no entry has seen no non-blank value.
     */
    private val candidates = HashMap<Int, List<TypeProbe>>()

    /**
     * Narrows the column's candidates to those in probes (null: all) that match the value; blank
     * values and calls with inferType false change nothing.
     */
    fun consumeCell(column: Int, inferType: Boolean, value: String?, probes: Set<TypeProbe>?) {
        if (!inferType || value.isNullOrBlank()) return
        // A column's first value filters the full list. After that, a probe that has failed is
        // never added back.
        val current = candidates[column] ?: allProbes
        // If probes excludes every matching probe, the list goes empty and the column reads as
        // String.
        candidates[column] = current.filter { (probes == null || it in probes) && it.matches(value) }
    }

    fun consumeArray(row: Array<out String?>, inferType: Boolean) {
        // A null probe set means every probe is allowed.
        row.forEachIndexed { column, value -> consumeCell(column, inferType, value, null) }
    }

    /**
     * Null for a column that saw no value, else the most specific probe left; String when none is.
     */
    fun getInferredType(column: Int): TypeProbe? =
        candidates[column]?.let { it.firstOrNull() ?: StringProbe }

    /**
     * The order matters because getInferredType takes the first survivor. For example, "1" matches
     * Integer and both Decimal probes, and Integer wins.
     */
    private companion object {
        // Most specific first.
        val allProbes: List<TypeProbe> = listOf(
            BooleanProbe,
            IntegerProbe(null),
            DecimalProbe(DecimalSeparator.PERIOD),
            DecimalProbe(DecimalSeparator.COMMA),
            StringProbe,
        )
    }
}

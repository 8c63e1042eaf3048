package ai.garrovio.core.table

import java.time.Instant
import java.util.Date

object CellViewFormatter {
    /**
     * For BigQuery a date is written as its ISO instant, the form BigQuery reads.
     */
    fun formatValue(value: Any?, forBigQuery: Boolean): String? = when {
        // Null stays null rather than becoming the text "null".
        value == null -> null
        forBigQuery && value is Date -> Instant.ofEpochMilli(value.time).toString()
        else -> value.toString()
    }
}

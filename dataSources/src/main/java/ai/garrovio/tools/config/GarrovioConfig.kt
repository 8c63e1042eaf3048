/*
 * Fixed limits: rows evaluated from local files and the default sample size.
 */
package ai.garrovio.tools.config

object GarrovioConfig {
    const val MAX_ROWS_TO_EVALUATE_IN_LOCAL_FILES: Long = 100_000
    val sampling = SamplingConfig()

    data class SamplingConfig(
        val defaultSampleSize: Int = 1_000,
    )
}

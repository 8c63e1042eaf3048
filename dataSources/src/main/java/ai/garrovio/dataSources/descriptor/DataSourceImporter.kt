@file:JvmName("DataSourceImporterKt")

package ai.garrovio.dataSources.descriptor

import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.LoadedRows
import ai.garrovio.tools.collections.fixedInitialCapacity
import ai.garrovio.tools.config.GarrovioConfig
import kotlin.random.Random

/**
 * Caps how many rows sampling looks at, whatever the file size.
 */
internal val MAX_ROWS_TO_EVALUATE = GarrovioConfig.MAX_ROWS_TO_EVALUATE_IN_LOCAL_FILES

abstract class DataSourceImporter : AutoCloseable {
    //TODO: probably it's safer use other type instead Int
    val rowCount: Int by lazy { calcRowCount() }

    protected abstract fun calcRowCount(): Int


    /**
     * Reads [rowsToReadCount] rows and passes them to [batchIteration] in batches of [batchSize],
     * together with the errors collected for that batch.
     *
     * When [samplingSeed] is `null`, rows are read sequentially. Otherwise each row is kept with
     * probability `rowsToReadCount / totalRowsToEvaluate` (at least 0.05) while a reserve counter
     * makes sure the remaining rows are taken once too many have been skipped.
     * A row that fails to load does not count towards [rowsToReadCount]; its error still reaches
     * [batchIteration].
     */
    fun chunked(
        totalRowsCount: Long,
        rowsToReadCount: Long,
        batchSize: Int,
        samplingSeed: Int?,
        batchIteration: (Int, LoadedRows) -> Unit
    ) {
        // Zero or negative counts fail before any row is read, so batchIteration is never called.
        if (rowsToReadCount <= 0) throw IllegalArgumentException("No rows to read")
        //block 1: initialize variables
        val (totalRowsToEvaluate: Long, random: Random?, ratio: Double) = randomSamplingParams(totalRowsCount, samplingSeed, rowsToReadCount)
        // Number of rows that may still be skipped; once it reaches zero every further row is
        // kept, so sampling cannot fall short of rowsToReadCount.
        var rowsInReserve = totalRowsToEvaluate - rowsToReadCount
        var index = 0
        // Every batch list gets this same capacity, including the fresh lists made after each
        // flush.
        val defaultArrayListSize = fixedInitialCapacity(batchSize)
        var list = ArrayList<FileContentRow>(defaultArrayListSize)
        var errors = ArrayList<String>()

        //block 2: read data sequentially / randomly
        allRows(
            { index >= rowsToReadCount },
            { line, error ->
                // A failed row takes no index, so the stop limit still counts good rows only.
                errors.add("$line: $error")
            }) { loadRow ->
            if (list.size == batchSize) {
                // The full batch is flushed only when the next row arrives, so a batch of exactly
                // batchSize rows at the end goes through the final flush below.
                batchIteration(index, LoadedRows(list, errors))
                // New lists are created instead of cleared because the consumer may keep the
                // passed ones.
                list = ArrayList(defaultArrayListSize)
                errors = ArrayList()
            }
            //block 3: if we are in random mode check if current row needs to read
            val rowMatched =random == null || rowsInReserve <= 0 || random.nextDouble() < ratio
            // block 4: if current row is OK add to batch
            if (rowMatched) {
                // The index counts only kept rows; it drives both the stop check and the offset
                // reported to batchIteration.
                list.add(loadRow(index++))
            }
            //block 5: if random sampling didn't choose the row, move on
            else rowsInReserve--
        }
        //block 6: if not all page is ready, just flush it
        if (list.isNotEmpty() || errors.isNotEmpty()) {
            // The errors list holds every error since the last flush, even ones for rows that were
            // never kept, so errors with no row after them are passed on too.
            batchIteration(index, LoadedRows(list, errors))
        }
    }

    /**
     * Sampling context: the number of rows to evaluate (capped at [MAX_ROWS_TO_EVALUATE]), the [Random]
     * used for sampling and the keep ratio `rowsToReadCount / totalRowsToEvaluate` (at least 0.05).
     * The [Random] is returned only in random-sampling mode; a null [samplingSeed] or a [rowsToReadCount]
     * exceeding the number of rows to evaluate means sequential reading.
     */
    fun randomSamplingParams(
        totalRowsCount: Long,
        samplingSeed: Int?,
        rowsToReadCount: Long
    ): Triple<Long, Random?, Double> {
        val totalRowsToEvaluate = if (totalRowsCount < MAX_ROWS_TO_EVALUATE) totalRowsCount else MAX_ROWS_TO_EVALUATE
        // Sampling needs enough evaluated rows; asking for more than that falls back to reading
        // sequentially.
        val randomSampling = samplingSeed != null && rowsToReadCount <= totalRowsToEvaluate
        val random = if (samplingSeed != null && randomSampling) Random(samplingSeed.toLong()) else null
        // Example: 500 of 20000 rows gives 0.025, raised to 0.05 below; the reserve counter still
        // limits how many are kept.
        val calculatedRatio = rowsToReadCount.toDouble() / totalRowsToEvaluate
        val minRatio = 0.05
        val ratio = if (calculatedRatio < minRatio) minRatio else calculatedRatio
        return Triple(totalRowsToEvaluate, random, ratio)
    }

    /**
     * Reads the rows starting at [offset] (zero-based), at most [rowCount] of them.
     */
    abstract fun rows(
        offset: Int,
        rowCount: Int
    ): List<FileContentRow>

    /**
     * Calls rowConsumer once per available row until needStop returns true; load failures go to
     * errorHandler as line and message.
     */
    abstract fun allRows(
        needStop: () -> Boolean,
        errorHandler: (String, String) -> Unit,
        rowConsumer: ((Int) -> FileContentRow) -> Unit
    )

}

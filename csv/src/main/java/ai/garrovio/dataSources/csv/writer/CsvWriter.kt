/*
 * Writes CSV header and data rows to a flushable, closeable output.
 */
package ai.garrovio.dataSources.csv.writer

import java.io.Closeable
import java.io.Flushable

interface CsvWriter : Closeable, Flushable {
    fun writeHeaders(headers: List<String>)
    fun writeRow(row: Collection<*>)
}

/*
 * Pairs a file path with the number of rows it holds.
 */
package ai.garrovio.dataSources.descriptor

import kotlinx.io.files.Path

data class DataFile(
    val filePath: Path,
    val rowCount: Long,
)

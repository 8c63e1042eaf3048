/*
 * Serializable row of file content: an integer id and its cell values as strings.
 */
package ai.garrovio.dataSources

import kotlinx.serialization.Serializable

@Serializable
data class FileContentRow(
    val rowId: Int,
    val values: List<String>,
)

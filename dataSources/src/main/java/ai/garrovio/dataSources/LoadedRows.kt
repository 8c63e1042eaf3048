/*
 * Serializable batch of loaded rows with error messages, which default to an empty list.
 */
package ai.garrovio.dataSources

import kotlinx.serialization.Serializable

@Serializable
data class LoadedRows(
    val data: List<FileContentRow>,
    val errors: List<String> = emptyList(),
)

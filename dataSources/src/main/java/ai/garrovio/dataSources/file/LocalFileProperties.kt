/*
 * Groups a save option with the folder and file name of a local file.
 */
package ai.garrovio.dataSources.file

import ai.garrovio.core.graph.introspection.kind.enums.SaveOption

data class LocalFileProperties(
        val saveOption: SaveOption,
        val folder: String,
        val file: String
)

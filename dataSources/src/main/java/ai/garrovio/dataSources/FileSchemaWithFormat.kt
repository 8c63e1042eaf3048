/*
 * Pairs a file schema with its format; because F is covariant, a pair with a narrower format can
 * be used where a wider one is expected.
 */
package ai.garrovio.dataSources

import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileSchema

data class FileSchemaWithFormat<out F : FileFormat>(
    val fileSchema: FileSchema,
    val fileFormat: F,
)

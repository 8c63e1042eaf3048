/*
 * Serializable pair of a presigned S3 URL and its request headers.
 */
package ai.garrovio.dataSources.s3

import kotlinx.serialization.Serializable

@Serializable
data class S3PresignedRequest(
    val url: String,
    val headers: Map<String, List<String>>
)

package ai.garrovio.dataSources.s3

import kotlinx.serialization.Serializable

/**
 * Configuration for connecting to an AWS S3 bucket.
 *
 * This class holds all necessary the information needed to access the specified S3 bucket
 * for data synchronization, including credentials, region, and bucket details.
 *
 * @property accessKey The AWS access key ID
 * @property secret The AWS secret key for the provided access key
 * @property region The AWS region where the S3 bucket is located
 * @property dataSourcesBucket The name of the S3 bucket containing data sources
 * @property dataSourcesRoot The root directory path within the bucket where data files are stored
 */
@Serializable
data class AwsS3Config(
        val accessKey: String = "",
        val secret: String = "",
        val region: String = "",
        val dataSourcesBucket: String = "app-cloud-storage",
        val dataSourcesRoot: String = "sync/"
)

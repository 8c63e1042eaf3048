/*
 * Wraps one S3 bucket to read, write, delete and presign objects, turning every given path into an
 * object key under a fixed root prefix. One SDK client is built per instance at construction and
 * shared by all calls. Reads hand the object body to a caller's suspend consumer while the
 * response is open, and return the outcome as a Result. Writes stream directly when a SHA-256 is
 * supplied and otherwise buffer to a temporary file to learn the length. Presigned links last one
 * hour and are returned as a plain URL plus header map.
 */
package ai.garrovio.dataSources.s3

import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import aws.sdk.kotlin.runtime.auth.credentials.StaticCredentialsProvider
import aws.sdk.kotlin.services.s3.S3Client
import aws.sdk.kotlin.services.s3.model.ChecksumAlgorithm
import aws.sdk.kotlin.services.s3.model.DeleteObjectRequest
import aws.sdk.kotlin.services.s3.model.GetObjectRequest
import aws.sdk.kotlin.services.s3.model.NoSuchKey
import aws.sdk.kotlin.services.s3.model.PutObjectRequest
import aws.sdk.kotlin.services.s3.presigners.presignGetObject
import aws.sdk.kotlin.services.s3.presigners.presignPutObject
import aws.smithy.kotlin.runtime.content.ByteStream
import aws.smithy.kotlin.runtime.content.asByteStream
import aws.smithy.kotlin.runtime.content.fromFile
import aws.smithy.kotlin.runtime.content.toInputStream
import aws.smithy.kotlin.runtime.http.request.HttpRequest
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * root is joined to paths by plain string concatenation, so any separator between root and path
 * must already end root or start the path.
 */
class AwsS3Client(
    accessKey: String,
    secret: String,
    region: String,
    private val bucket: String,
    private val root: String,
) {
    // Built from the environment so the SDK's own settings (endpoint URL, checksums) apply.
    private val s3 = runBlocking {
        // fromEnvironment is a suspend call, so runBlocking blocks the constructing thread once
        // while the client is built.
        S3Client.fromEnvironment {
            this.region = region
            credentialsProvider = StaticCredentialsProvider {
                this.accessKeyId = accessKey
                this.secretAccessKey = secret
            }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}

        /**
         * Lifetime shared by every link from getReadFileLink and getWriteFileLink.
         */
        private val presignDuration = 1.hours
    }

    constructor(s3Config: AwsS3Config) : this(
        accessKey = s3Config.accessKey,
        secret = s3Config.secret,
        region = s3Config.region,
        bucket = s3Config.dataSourcesBucket,
        root = s3Config.dataSourcesRoot
    )

    /**
     * Adds root only when it is missing, so an already rooted path is not prefixed twice: with
     * root "data/", "a.txt" becomes "data/a.txt" and "data/a.txt" is returned unchanged.
     */
    private fun getWithRoot(path: String): String {
        return if (path.startsWith(root))
            path else root + path
    }

    /**
     * The stream is only usable inside consumer, because it is tied to the open response, so
     * consumer must read all it needs before returning. A response with no body becomes a
     * FileNotFoundException failure, and exceptions thrown while consuming are returned as
     * failures rather than rethrown.
     */
    suspend fun <T> get(path: String, consumer: suspend (InputStream) -> T): Result<T?> {
        val key = getWithRoot(path)
        logger.info { "Get $key" }
        val request = GetObjectRequest {
            this.bucket = this@AwsS3Client.bucket
            this.key = key
        }

        return s3.getObject(request) { response ->
            response.body?.let { body ->
                try {
                    val inputStream = body.toInputStream()
                    val result = consumer(inputStream)
                    Result.success(result)
                } catch (e: NoSuchKey) {
                    Result.failure(FileNotFoundException("Path $path does not exist"))
                } catch (e: Exception) {
                    Result.failure(e)
                }
            } ?: Result.failure(FileNotFoundException("Path $path does not exist"))
        }
    }

    /**
     * With no checksum this defers to the buffering overload. With one, the SHA-256 is sent as the
     * object checksum so S3 can check the uploaded bytes against it.
     */
    suspend fun put(path: String, fileSha256: String?, fileSize: Long?, inputStream: InputStream) {
        if (fileSha256 == null)
            return put(path, inputStream)

        val key = getWithRoot(path)
        logger.info { "Put $key directly, size: $fileSize bytes" }

        val request = PutObjectRequest {
            this.bucket = this@AwsS3Client.bucket
            this.key = key
            this.checksumAlgorithm = ChecksumAlgorithm.Sha256
            this.checksumSha256 = fileSha256
            // contentLength is set only when the size is known; otherwise the SDK sends the stream
            // with no declared length. The body carries the size too, so the one-shot stream is
            // sent in signed chunks instead of being read up front to hash it.
            fileSize?.let { this.contentLength = fileSize }
            this.body = inputStream.asByteStream(fileSize)
        }

        s3.putObject(request)
    }

    suspend fun put(path: String, inputStream: InputStream) {
        val key = getWithRoot(path)
        // Each put gets its own temp file, so concurrent puts of the same path never share one.
        val tempFile = File.createTempFile("s3-put-", ".tmp")

        try {
            // Buffer the stream in a temp file so the content length is known before uploading
            val size = withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
                // copyTo returns the number of bytes copied, which becomes the declared content
                // length. The blocking copy runs on APP_DISPATCHERS_DELAYED_RESULT_TASK instead of
                // the caller's dispatcher.
                FileOutputStream(tempFile)
                    .use { outputStream -> inputStream.copyTo(outputStream) }
            }

            logger.info { "Put $key by file, size: $size} bytes" }
            val request = PutObjectRequest {
                this.bucket = this@AwsS3Client.bucket
                this.key = key
                this.contentLength = size
                this.body = ByteStream.fromFile(tempFile)
            }

            s3.putObject(request)
        } finally {
            // Runs after both success and failure, so a failed upload does not leave its buffered
            // copy on disk.
            tempFile.delete()
        }
    }

    suspend fun getReadFileLink(path: String): S3PresignedRequest {
        val key = getWithRoot(path)

        val request = GetObjectRequest {
            this.bucket = this@AwsS3Client.bucket
            this.key = key
        }

        return s3.presignGetObject(request, presignDuration)
            .toS3PresignedRequest()
    }

    suspend fun getWriteFileLink(path: String): S3PresignedRequest {
        val key = getWithRoot(path)

        val request = PutObjectRequest {
            this.bucket = this@AwsS3Client.bucket
            this.key = key
        }

        return s3.presignPutObject(request, presignDuration)
            .toS3PresignedRequest()
    }

    /**
     * Header values stay lists, one entry per header name, and the URL string carries the signing
     * query parameters the link needs.
     */
    private fun HttpRequest.toS3PresignedRequest(): S3PresignedRequest {
        return S3PresignedRequest(
            url = url.toString(),
            headers = headers.entries().associate { it.key to it.value }
        )
    }

    suspend fun delete(path: String) {
        val key = getWithRoot(path)
        logger.info { "Delete $key" }

        val request = DeleteObjectRequest {
            this.bucket = this@AwsS3Client.bucket
            this.key = key
        }

        s3.deleteObject(request)
    }
}

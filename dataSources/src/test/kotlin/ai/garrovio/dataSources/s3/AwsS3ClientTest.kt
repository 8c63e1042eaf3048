/*
 * Runs AwsS3Client against a local S3Proxy server backed by a jclouds blob store. It checks puts
 * with and without a checksum, gets, presigned read and write links used over plain HTTP, a put
 * run inside another put's stream read, and delete. The server starts once for the class on a free
 * loopback port published as the aws.endpointUrl system property, and stored keys are checked
 * directly on the blob store.
 */
package ai.garrovio.dataSources.s3

import java.io.File
import java.io.FilterInputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStore
import org.jclouds.blobstore.BlobStoreContext
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

class AwsS3ClientTest {
    companion object {
        private const val BUCKET = "test-bucket"
        private lateinit var proxy: S3Proxy
        private lateinit var blobStore: BlobStore

        /** Starts the stand-in from stubs/s3proxy.properties on a free loopback port. */
        @JvmStatic
        @BeforeAll
        fun start() {
            // Settings come from the properties file, with the endpoint port set to 0 so that a
            // free port is bound.
            val properties = Properties().apply {
                File("../stubs/s3proxy.properties").reader().use { load(it) }
                setProperty("s3proxy.endpoint", "http://127.0.0.1:0")
            }
            // The jclouds blob store of the provider named in the properties; the proxy serves it
            // over S3.
            blobStore = ContextBuilder.newBuilder(properties.getProperty("jclouds.provider"))
                .overrides(properties)
                .build(BlobStoreContext::class.java)
                .blobStore
            // The test bucket exists before the client touches it.
            blobStore.createContainerInLocation(null, BUCKET)
            proxy = S3Proxy.Builder.fromProperties(properties).blobStore(blobStore).build()
            proxy.start()
            // Polls until the proxy reports STARTED before its port is read.
            while (proxy.state != "STARTED") Thread.sleep(10)
            System.setProperty("aws.endpointUrl", "http://127.0.0.1:${proxy.port}")
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            // Clears the endpoint before stopping so that later tests don't inherit it.
            System.clearProperty("aws.endpointUrl")
            proxy.stop()
        }
    }

    private val http = HttpClient.newHttpClient()

    /**
     * Copies the presigned headers but skips Host, which java.net.http does not let callers set.
     */
    private fun HttpRequest.Builder.signedHeaders(link: S3PresignedRequest) = apply {
        link.headers.filterKeys { !it.equals("host", ignoreCase = true) }
            .forEach { (name, values) -> values.forEach { header(name, it) } }
    }

    @Test
    fun `put, get, presigned links and delete work under the root`() = runBlocking {
        // Keys are stored under the root/ prefix.
        val client = AwsS3Client(AwsS3Config("key", "secret", "us-east-1", BUCKET, "root/"))
        val bytes = "a;b\n1;2\n".toByteArray()
        // The Base64 SHA-256 of the body, passed with its length to the checked put.
        val sha256 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))

        client.put("checked.csv", sha256, bytes.size.toLong(), bytes.inputStream())
        client.put("dir/buffered.csv", bytes.inputStream())
        assertTrue(blobStore.blobExists(BUCKET, "root/checked.csv"))
        // get runs the block on the object's stream and returns a Result.
        assertContentEquals(bytes, client.get("checked.csv") { it.readBytes() }.getOrThrow())
        // A key that already starts with the root is not prefixed again.
        assertContentEquals(bytes, client.get("root/dir/buffered.csv") { it.readBytes() }.getOrThrow())

        val read = client.getReadFileLink("checked.csv")
        val downloaded = http.send(
            HttpRequest.newBuilder(URI(read.url)).signedHeaders(read).GET().build(),
            HttpResponse.BodyHandlers.ofByteArray(),
        )
        // A plain HTTP GET on the presigned read link returns the bytes.
        assertContentEquals(bytes, downloaded.body())

        val upload = "new".toByteArray()
        val write = client.getWriteFileLink("uploaded.csv")
        http.send(
            HttpRequest.newBuilder(URI(write.url)).signedHeaders(write).PUT(HttpRequest.BodyPublishers.ofByteArray(upload)).build(),
            HttpResponse.BodyHandlers.discarding(),
        )
        // Bytes sent with a plain PUT to the write link can be read through the client.
        assertContentEquals(upload, client.get("uploaded.csv") { it.readBytes() }.getOrThrow())

        // A put of a path that differs only by slash versus underscore runs while this one's stream is read.
        val outer = object : FilterInputStream("outer".byteInputStream()) {
            // Makes the nested put run on the first read only.
            var first = true
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                // The nested put of a_b.csv finishes before any of outer's bytes are read.
                if (first) runBlocking { first = false; client.put("a_b.csv", "inner".byteInputStream()) }
                return super.read(b, off, len)
            }
        }
        client.put("a/b.csv", outer)
        assertEquals("outer", client.get("a/b.csv") { String(it.readBytes()) }.getOrThrow())
        // Each key keeps its own content.
        assertEquals("inner", client.get("a_b.csv") { String(it.readBytes()) }.getOrThrow())

        client.delete("checked.csv")
        assertFalse(blobStore.blobExists(BUCKET, "root/checked.csv"))
        // A get after delete fails, whether through a thrown error or a failed Result.
        assertTrue(runCatching { client.get("checked.csv") { it.readBytes() }.getOrThrow() }.isFailure)
    }
}

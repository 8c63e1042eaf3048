/*
 * Picks the CSV or XLS data source by the input file's extension, guesses the file's schema and
 * format, and prints them. One importer then serves two reads: a first page of up to five rows for
 * display, and all rows in batches, which are collected into a list. That list is exported twice,
 * as a CSV file and an XLSX file with the input's base name, into the output folder. With a third
 * argument of "s3", the CSV file is put to S3, read back, given read and write links, and deleted.
 */
package ai.garrovio.dataSources.example

import ai.garrovio.backend.common.tools.files.getExtension
import ai.garrovio.backend.common.tools.files.getNameWithoutExtension
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.introspection.kind.enums.SaveOption
import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.FileSchemaWithFormat
import ai.garrovio.dataSources.csv.descriptor.CsvFileDataImageTypeDescriptor
import ai.garrovio.dataSources.descriptor.DataRow
import ai.garrovio.dataSources.descriptor.FileDataImageTypeDescriptor
import ai.garrovio.dataSources.file.CsvOptions
import ai.garrovio.dataSources.file.LocalFileProperties
import ai.garrovio.dataSources.file.XlsOptions
import ai.garrovio.dataSources.s3.AwsS3Client
import ai.garrovio.dataSources.s3.AwsS3Config
import ai.garrovio.dataSources.xls.descriptor.XlsFileDataImageTypeDescriptor
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * A caller's row: the values of one imported row.
 */
private class ContentRow(private val row: FileContentRow) : DataRow {
    /**
     * Delegates to the list, so an index beyond the row's values throws instead of returning null.
     */
    override fun get(index: Int): Any? = row.values[index]
    override fun values(): List<Any> = row.values
    override fun valuesSequence(): Sequence<Any> = row.values.asSequence()
}

/**
 * Generic in T, so the format from getFileFormat goes to guessSchema of the same descriptor
 * without a cast, and the caller gets that format back typed.
 */
private fun <T : FileFormat> describe(descriptor: FileDataImageTypeDescriptor<T, *>, path: String): FileSchemaWithFormat<T> =
    descriptor.guessSchema(path, descriptor.getFileFormat(path))

/**
 * Usage: <input .csv/.tsv/.xls/.xlsx> <output folder> [s3]
 */
fun main(args: Array<String>) {
    require(args.size >= 2) { "Usage: <input file> <output folder> [s3]" }
    val input = args[0]
    val outputFolder = Path(args[1]).also { SystemFileSystem.createDirectories(it) }
    val csv = CsvFileDataImageTypeDescriptor(outputFolder)
    val xls = XlsFileDataImageTypeDescriptor(outputFolder)
    // Matching is done in upper case, so for example "sales.Xlsx" is looked up as "XLSX".
    val extension = Path(input).getExtension().uppercase()
    // CSV is tried before XLS and the first descriptor listing the extension wins; an unknown
    // extension ends the run with an IllegalStateException.
    val descriptor = listOf(csv, xls).firstOrNull { extension in it.fileExtensions }
        ?: error("No data source reads .$extension files")

    val (schema, format) = describe(descriptor, input)
    println("Data source: ${descriptor.dataSourceType}, table ${schema.suggestedTableName}")
    schema.fields.forEach { println("  field ${it.name}: ${it.type}${it.format?.let { f -> " ($f)" } ?: ""}") }
    println("Rows without header: ${schema.rowCountWithoutHeader}")
    // Carriage returns and line feeds in the format, such as a line separator, are escaped so the
    // format prints on one line.
    println("Format: " + format.toString().replace("\r", "\\r").replace("\n", "\\n"))

    val rows = ArrayList<FileContentRow>()
    descriptor.createImporter(input, format, schema.columnCount, false).use { importer ->
        println("First page:")
        importer.rows(0, 5).forEach { println("  $it") }
        // Skips the batch read when the file has no data rows.
        if (schema.rowCountWithoutHeader > 0) {
            importer.chunked(schema.rowCountWithoutHeader, schema.rowCountWithoutHeader, 3, null) { _, loaded ->
                println("Batch of ${loaded.data.size} rows, errors: ${loaded.errors}")
                // All rows are held in memory because both exports below need them.
                rows += loaded.data
            }
        }
    }

    val names = schema.fields.map { it.name }
    val name = Path(input).getNameWithoutExtension()
    val csvProperties = LocalFileProperties(SaveOption.CREATE, outputFolder.toString(), "$name.csv")
    val csvFile = csv.createExporter(csvProperties, CsvOptions(headerRow = true, separator = ',', escapeSymbol = '"'))
        .generateNodeTableFile(rows.map(::ContentRow).iterator(), names)
    println("Exported $csvFile, found again as ${csv.getFilePath(csvProperties)}")
    val xlsProperties = LocalFileProperties(SaveOption.CREATE, outputFolder.toString(), "$name.xlsx")
    val xlsFile = xls.createExporter(xlsProperties, XlsOptions(headerRow = true))
        .generateNodeTableFile(rows.map(::ContentRow).iterator(), names)
    println("Exported $xlsFile, found again as ${xls.getFilePath(xlsProperties)}")

    // Runs only when the third argument is exactly "s3"; runBlocking waits for the suspending
    // client calls before main returns.
    if (args.getOrNull(2) == "s3") runBlocking {
        val env = System.getenv()
        // Supplies the bucket and root when S3_BUCKET or S3_ROOT is not set; the region falls back
        // to us-east-1.
        val defaults = AwsS3Config()
        val client = AwsS3Client(
            AwsS3Config(
                accessKey = env["S3_ACCESS_KEY"] ?: "",
                secret = env["S3_SECRET"] ?: "",
                region = env["S3_REGION"] ?: "us-east-1",
                dataSourcesBucket = env["S3_BUCKET"] ?: defaults.dataSourcesBucket,
                dataSourcesRoot = env["S3_ROOT"] ?: defaults.dataSourcesRoot,
            )
        )
        // The object key is only the file name, without the local folder.
        val key = csvFile.filePath.name
        File(csvFile.filePath.toString()).inputStream().use { client.put(key, it) }
        // The reader counts the downloaded bytes; getOrThrow rethrows a failed read instead of
        // printing a size.
        val size = client.get(key) { it.readBytes().size }.getOrThrow()
        println("S3: put $key, got back $size bytes")
        println("S3 read link: ${client.getReadFileLink(key).url}")
        println("S3 write link: ${client.getWriteFileLink(key).url}")
        // Deleting the object means the run leaves nothing behind in the bucket.
        client.delete(key)
        println("S3: deleted $key")
    }
}

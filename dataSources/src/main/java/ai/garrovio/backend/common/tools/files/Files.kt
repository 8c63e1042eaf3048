package ai.garrovio.backend.common.tools.files

import kotlinx.io.Source
import kotlinx.io.asInputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

fun Path.exists(): Boolean = SystemFileSystem.exists(this)

/**
 * Text after the last dot of the name, case kept; empty when the name has no dot.
 */
fun Path.getExtension(): String = name.substringAfterLast('.', "")

/**
 * A name without a dot is returned whole, and "a.tar.gz" gives "a.tar".
 */
fun Path.getNameWithoutExtension(): String = name.substringBeforeLast('.')

fun Path.list(): List<Path> = SystemFileSystem.list(this).toList()

fun Path.source(): Source = SystemFileSystem.source(this).buffered()

/**
 * Lines split at newLineChar; a last line without separator is counted too. Counting stops at
 * maxLines.
 */
fun linesCount(path: Path, newLineChar: Char, maxLines: Long): Long {
    var count = 0L
    var lineOpen = false
    // Always decoded as UTF-8, whatever the file's charset.
    path.source().asInputStream().reader(Charsets.UTF_8).buffered().use { reader ->
        val buffer = CharArray(8192)
        while (count < maxLines) {
            val read = reader.read(buffer)
            if (read < 0) break
            for (i in 0 until read) {
                if (buffer[i] == newLineChar) {
                    count++
                    lineOpen = false
                    // Returning here skips the open-line step, so the result never exceeds
                    // maxLines.
                    if (count >= maxLines) return count
                } else {
                    lineOpen = true
                }
            }
        }
    }
    // Example: "a\nb" and "a\nb\n" both give 2.
    return if (lineOpen) count + 1 else count
}

/**
 * The same count through java's line splitting, which takes "\n", "\r" and "\r\n".
 */
fun linesCountByJava(path: Path, maxLines: Long): Long =
    path.source().asInputStream().bufferedReader(Charsets.UTF_8).use { it.lines().limit(maxLines).count() }

/*
 * Works out output file paths for local file data sources by choosing a folder and, for the CREATE
 * save option, a timestamped name that is not yet taken. createFile builds a new path to write to,
 * while generatePathString searches the same folder for an existing file that this naming scheme
 * could have produced. Both go through getFolder, so a destination folder that is empty or not on
 * disk falls back to the default output folder.
 */
package ai.garrovio.dataSources.utils

import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.getExtension
import ai.garrovio.backend.common.tools.files.getNameWithoutExtension
import ai.garrovio.backend.common.tools.files.list
import ai.garrovio.core.graph.introspection.kind.enums.SaveOption
import ai.garrovio.dataSources.file.LocalFileProperties
import java.time.format.DateTimeFormatter
import kotlinx.io.files.Path

fun createFile(defaultOutputFolder: Path, fileProperties: LocalFileProperties): Path {
    val folder = getFolder(defaultOutputFolder, fileProperties.folder)
    return when (fileProperties.saveOption) {
        SaveOption.CREATE -> {
            val plainFile = Path(folder, fileProperties.file)
            // The UTC timestamp is added straight after the base name, with no separator.
            var fileName = plainFile.getNameWithoutExtension() + Time.utcNow().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
            var counter = 1
            while( Path(folder, fileName + "." + plainFile.getExtension()).exists() ) {
               // Digits pile up rather than replace each other: the first clash appends 2 and a
               // second clash gives a name ending in 23.
               fileName += ++counter
            }
            Path(folder, fileName + "." + plainFile.getExtension())
        }
        else -> {
            Path(folder, fileProperties.file)
        }
    }
}

private fun getFolder(defaultOutputFolder: Path, destinationFolder: String): Path {
    return if (destinationFolder.isEmpty()) {
        defaultOutputFolder
    } else {
        val path = Path(destinationFolder)
        if (path.exists()) path else defaultOutputFolder
    }
}

fun generatePathString(acceptableExtensions: Set<String>, defaultOutputFolder: Path, fileProperties: LocalFileProperties): String {
    val folder = getFolder(defaultOutputFolder, fileProperties.folder)
    val file = Path(folder, fileProperties.file)
    var foundFile = file
    // The escaped base name, followed for CREATE by a timestamp and any suffix, is matched against
    // file names without their extension.
    val exp =
        Regex.escape(file.getNameWithoutExtension()) + if ( fileProperties.saveOption == SaveOption.CREATE ) {
            // yyyy-mm-dd_hh-mm-ss
            "\\d\\d\\d\\d-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d.*?"
        } else {
            ""
        }
    val pattern = Regex(exp)
    // Extensions are compared in upper case, so acceptableExtensions needs uppercase entries; if
    // nothing matches, the plain file path is returned.
    folder.list().firstOrNull { listedFile ->
        pattern.matches(listedFile.getNameWithoutExtension()) && listedFile.getExtension().uppercase() in acceptableExtensions
    }?.run {
        foundFile = this
    }
    return foundFile.toString()
}

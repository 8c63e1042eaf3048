/*
 * Creates a FileFormat and turns iterated rows plus column names into a DataFile.
 */
package ai.garrovio.dataSources.descriptor

import ai.garrovio.core.graph.dataimage.FileFormat

interface DataSourceExporter {
    fun createFileFormat(): FileFormat
    fun generateNodeTableFile(
        dataIterator: Iterator<DataRow>,
        columnNames: List<String>
    ): DataFile
}

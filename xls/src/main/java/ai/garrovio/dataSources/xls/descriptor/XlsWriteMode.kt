/*
 * Names three modes for writing a spreadsheet: create, rewrite or append.
 */
package ai.garrovio.dataSources.xls.descriptor

enum class XlsWriteMode {
    CREATE,
    REWRITE,
    APPEND,
}

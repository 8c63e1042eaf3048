/*
 * Parses CSV records through the superclass but sends failures to a caller-supplied handler
 * instead of aborting the parse. parseRecord catches errors, and handleException drops the partial
 * record and reports the current line with a message.
 */
package ai.garrovio.dataSources.csv.parser

import com.univocity.parsers.common.input.EOFException
import com.univocity.parsers.csv.CsvParserSettings

internal class UnivocityCsvParserWithErrorHandling internal constructor(
    csvParserSettings: CsvParserSettings,
    val parseRecordErrorHandler: (String, String) -> Unit,
    ) : UnivocityCsvParser(csvParserSettings) {

    override fun parseRecord() {
        try {
            super.parseRecord()
        } catch (e: ArrayIndexOutOfBoundsException) {
            handleException(IllegalStateException("Maximum number of columns exceed"))
        } catch (e: EOFException) {
            // Reaching the end of input at the column limit means the record has too many columns
            val maxColumns: Int = settings?.maxColumns ?: 1
            // Example: with maxColumns 3 and currentColumn 3, the overflow is reported, and then
            // the end of input is still rethrown below.
            if (output.currentColumn >= maxColumns) {
                handleException(IllegalStateException("Maximum number of columns exceed: $maxColumns"))
            }
            throw e
        } catch (e: Exception) {
            handleException(e)
        }
    }
    private fun handleException(e: Exception) {
        // Drops the values collected so far for this record, so the broken record is not kept.
        output.discardValues()
        val errorMsg = when(e) {
            is StringIndexOutOfBoundsException -> "Range of parsed symbols out of bounds"
            else -> e.cause?.message ?: e.message ?: "Record can't be parsed"
        }
        parseRecordErrorHandler.invoke("Line ${context.currentLine()}", errorMsg)
    }
}

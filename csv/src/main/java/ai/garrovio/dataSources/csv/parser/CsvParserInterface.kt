/*
 * Library-neutral parser contract, so callers never touch univocity types directly.
 */
package ai.garrovio.dataSources.csv.parser

import java.io.InputStream
import java.io.Reader

public interface CsvParserInterface {
    public fun parse(inputStream: InputStream)
    public fun parse(reader: Reader)
    public fun getDetectedFormat(): CsvFormatInfo?
}

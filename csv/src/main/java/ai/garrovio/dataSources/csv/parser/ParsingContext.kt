/*
 * Library-neutral view of the parse state handed to row processors.
 */
package ai.garrovio.dataSources.csv.parser

public interface ParsingContext {
    public fun stop()
    public fun currentLine(): Long
}

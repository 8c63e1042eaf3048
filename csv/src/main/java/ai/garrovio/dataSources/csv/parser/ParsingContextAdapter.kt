/*
 * Bridges univocity's parsing context to ParsingContext by forwarding stop and currentLine
 * unchanged.
 */
package ai.garrovio.dataSources.csv.parser

import com.univocity.parsers.common.ParsingContext as UnivocityParsingContext

internal class ParsingContextAdapter(
    private val delegate: UnivocityParsingContext,
) : ParsingContext {
    override fun stop() = delegate.stop()
    override fun currentLine(): Long = delegate.currentLine()
}

/*
 * Read access to one row's values, by index, list or sequence.
 */
package ai.garrovio.dataSources.descriptor

interface DataRow {
    fun get(index: Int): Any?
    fun values(): List<Any>
    fun valuesSequence(): Sequence<Any>
}

package ai.garrovio.types.graph.expression

enum class PrimitiveType {
    STRING,
    INTEGER,
    DECIMAL,
    BOOLEAN;

    /**
     * The format a field of this type gets when inference found none.
     */
    fun formatOrDefault(): String? = if (this == DECIMAL) "." else null

    companion object {
        /**
         * String is the default because it can hold any cell text.
         */
        val default = STRING
    }
}

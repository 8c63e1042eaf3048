package ai.garrovio.core.graph.introspection.kind.enums

/**
 * CREATE writes a new timestamped file, REWRITE replaces the file, APPEND adds rows to it.
 */
enum class SaveOption {
    CREATE,
    REWRITE,
    /**
     * Appending to a missing file writes the header first.
     */
    APPEND,
}

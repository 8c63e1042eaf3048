package ai.garrovio.types.api.sources

/**
 * A setting either given by the user or left to detection; an auto one takes the detected value
 * and stays auto.
 */
data class AutoOrUserProperty<T>(
    val value: T,
    private val auto: Boolean,
) {
    fun isAuto(): Boolean = auto

    /**
     * A user value is returned unchanged, so detection never overrides what the user set.
     */
    fun withAutoValue(value: T): AutoOrUserProperty<T> = if (auto) copy(value = value) else this

    companion object {
        fun <T> user(value: T) = AutoOrUserProperty(value, false)
        fun <T> auto(value: T) = AutoOrUserProperty(value, true)
        /**
         * These defaults are user values, so withAutoValue keeps them as they are.
         */
        val userDefaultQuotation = user("\"")
        val userDefaultEncoding = user("UTF8")
    }
}

package ai.garrovio.tools.collections

/**
 * Sizes below zero become zero, and sizes above this become this value.
 */
private const val MAX_INITIAL_CAPACITY = 10_000

/**
 * Initial capacity for a list meant to hold size items, capped so a huge size preallocates
 * nothing absurd.
 */
fun fixedInitialCapacity(size: Int): Int = size.coerceIn(0, MAX_INITIAL_CAPACITY)

package com.teltania.pachinko.screen

// Default per-item selector for the platform grid: always yields null.
@Suppress("SpellCheckingInspection")
internal object PlatformItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every grid item gets a null result.
     */
    override fun invoke(arg: Any?): Nothing? = null
}

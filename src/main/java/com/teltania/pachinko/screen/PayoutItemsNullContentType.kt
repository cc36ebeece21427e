package com.teltania.pachinko.screen

// Default per-item lambda that yields null for every item
object PayoutItemsNullContentType : (String) -> Nothing? {
    /**
     * The Nothing? return type means null is the only possible result.
     */
    override fun invoke(item: String): Nothing? = null
}

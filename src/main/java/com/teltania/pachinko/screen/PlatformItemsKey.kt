package com.teltania.pachinko.screen

import kotlin.jvm.internal.Lambda

@Suppress("SpellCheckingInspection")
internal class PlatformItemsKey(
    private val key: (Platform) -> Any,
    private val items: List<Platform>
) : Lambda<Any>(1), (Int) -> Any {
    /**
     * Looks up the caller's key for items[index], so the index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

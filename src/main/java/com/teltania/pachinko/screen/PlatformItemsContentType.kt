package com.teltania.pachinko.screen

import kotlin.jvm.internal.Lambda

@Suppress("SpellCheckingInspection")
internal class PlatformItemsContentType(
    private val contentType: (Platform) -> Any?,
    private val items: List<Platform>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Passes contentType's result for items[index] through, including null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

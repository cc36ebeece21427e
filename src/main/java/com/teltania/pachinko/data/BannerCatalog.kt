/*
 * Pairs a list of banner items with a set of deleted names; both default to empty.
 */
package com.teltania.pachinko.data

data class BannerCatalog(
    val items: List<BannerItem> = emptyList(),
    val deletedNames: Set<String> = emptySet()
)

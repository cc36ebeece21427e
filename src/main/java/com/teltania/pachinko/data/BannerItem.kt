/*
 * One banner entry: a numeric id, a file path and a label.
 */
package com.teltania.pachinko.data

data class BannerItem(
    val id: Long,
    val filePath: String,
    val label: String
)

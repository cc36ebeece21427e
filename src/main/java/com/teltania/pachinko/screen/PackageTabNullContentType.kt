package com.teltania.pachinko.screen

/*
 * Default content type for package list items: none.
 */
internal fun PackageTabNullContentType(item: Any?): Nothing? = null

package com.teltania.pachinko.screen

/*
 * Default content type for package list items: none.
 */
internal fun PackageTabNoKey(item: Any?): Nothing? = null

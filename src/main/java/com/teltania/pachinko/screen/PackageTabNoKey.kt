package com.teltania.pachinko.screen

/*
 * Default content type for package list items: none.
 */
private fun PackageTabNoKey(item: Any?): Nothing? = null

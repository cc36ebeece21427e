/*
 * Enumerates three route values: splash, main and admin configuration.
 */
package com.teltania.pachinko

enum class AppRoute {
    SPLASH,
    MAIN,
    ADMIN_CONFIG
}

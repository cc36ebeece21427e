/*
 * Holds the config key codes and a 2-second long-press threshold, and detects the config key's
 * first down event, ignoring auto-repeats.
 */
package com.teltania.pachinko

import android.view.KeyEvent

const val MAINBOARD_CONFIG_KEYCODE = 500

const val DEBUG_CONFIG_KEYCODE = 142

const val MAINBOARD_EXIT_LONG_PRESS_MS = 2_000L

fun isMainboardConfigKeyDown(keyCode: Int, action: Int, repeatCount: Int): Boolean {
    return keyCode == MAINBOARD_CONFIG_KEYCODE &&
        action == KeyEvent.ACTION_DOWN &&
        repeatCount == 0
}

package com.teltania.pachinko.screen

/**
 * Top-level private, so visible only within this one file.
 */
private enum class DispensePhase { DISPENSING, DONE, DISPENSE_FAILED }

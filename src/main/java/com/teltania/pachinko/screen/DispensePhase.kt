package com.teltania.pachinko.screen

/**
 * Internal, so DispensingScreen.kt and its helper files share this one declaration.
 */
internal enum class DispensePhase { DISPENSING, DONE, DISPENSE_FAILED }

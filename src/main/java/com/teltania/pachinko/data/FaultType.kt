/*
 * Enumerates fault kinds; BEAD_EXHAUSTED is its only constant.
 */
package com.teltania.pachinko.data

enum class FaultType { BEAD_EXHAUSTED }

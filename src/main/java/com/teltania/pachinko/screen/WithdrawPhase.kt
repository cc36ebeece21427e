/*
 * The steps of the withdraw screen, from scanning to the end of dispensing.
 */
package com.teltania.pachinko.screen

enum class WithdrawPhase {
    SCANNING,
    LOGGING_IN,
    LOGIN_FAILED,
    NO_BALLS,
    INPUT_QUANTITY,
    API_REQUESTING,
    API_FAILED,
    DISPENSING,
    DISPENSE_FAILED,
    DONE,
}

package com.teltania.pachinko.screen

/**
 * Top-level private, so only code in this file can use it.
 */
private enum class DetailPhase { IDLE, SCANNING, PAYING, DISPENSING }
